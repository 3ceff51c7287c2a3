/*
 * Checks NumberSequenceService on a fresh encrypted company database seeded with a RECHNUNG
 * sequence built from the prefix RE. Numbers are assigned in order per year with a four-digit
 * running part, and previews do not consume them. ABSCHLAGSRECHNUNG draws from the invoice series,
 * setNext only moves forward, and validatePattern enforces the pattern rules.
 */
package de.jalletix.domain.numbering

import de.jalletix.data.driver.DriverFactory
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

class NumberSequenceServiceTest {

    private val now = Instant.parse("2026-03-02T10:00:00Z")
    /**
     * Opens a company database in a temporary file with a newly generated key. It then inserts
     * company c1 directly and seeds the default sequences, with RECHNUNG built from the RE prefix.
     */
    private val handle = DriverFactory.openCompanyDatabaseHandle(
        File(Files.createTempDirectory("numbering").toFile(), "company.db"), DriverFactory.newEncryptionKey(),
    ).also {
        it.driver.execute(
            null,
            "INSERT INTO company (id, name, legal_name, street, postal_code, city, created_at, updated_at) " +
                "VALUES ('c1', 'Muster', 'Muster GmbH', 'Hauptstr. 1', '10115', 'Berlin', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z')",
            0,
        )
        NumberSequenceService.seedDefaults(
            it.database, "c1", now, mapOf(NumberSequenceDocType.RECHNUNG to NumberSequenceService.patternFromPrefix("RE")),
        )
    }
    private val db = handle.database
    private val march = LocalDate(2026, 3, 2)

    @Test
    fun `numbers are handed out in order, the preview does not consume one, and a new year starts again`() {
        // previewNext and the following assignNext return the same number, so a preview leaves the
        // counter unchanged.
        assertEquals("RE-2026-0001", NumberSequenceService.previewNext(db, "c1", NumberSequenceDocType.RECHNUNG, march))
        assertEquals("RE-2026-0001", NumberSequenceService.assignNext(db, "c1", NumberSequenceDocType.RECHNUNG, march, now))
        // Abschlagsrechnungen take their numbers from the invoice series.
        assertEquals("RE-2026-0002", NumberSequenceService.assignNext(db, "c1", NumberSequenceDocType.ABSCHLAGSRECHNUNG, march, now))
        // After two assignments, one per invoice type, the shared counter stands at 3.
        assertEquals("RE-2026-0003", NumberSequenceService.previewNext(db, "c1", NumberSequenceDocType.RECHNUNG, march))
        // A date in 2027 starts again at 0001.
        assertEquals("RE-2027-0001", NumberSequenceService.assignNext(db, "c1", NumberSequenceDocType.RECHNUNG, LocalDate(2027, 1, 4), now))
    }

    @Test
    fun `the next number can be moved forward but never back`() {
        NumberSequenceService.assignNext(db, "c1", NumberSequenceDocType.RECHNUNG, march, now)
        // After one assignment the next number is 2, and moving it up to 40 is accepted.
        NumberSequenceService.setNext(db, "c1", NumberSequenceDocType.RECHNUNG, 2026, 40, "local", now)
        assertEquals("RE-2026-0040", NumberSequenceService.assignNext(db, "c1", NumberSequenceDocType.RECHNUNG, march, now))
        // After 40 was assigned the next is 41, so 5 would move back and is refused.
        assertFailsWith<IllegalArgumentException> {
            NumberSequenceService.setNext(db, "c1", NumberSequenceDocType.RECHNUNG, 2026, 5, "local", now)
        }
    }

    @Test
    fun `a pattern without a running number or without a year under yearly reset is refused`() {
        // Under a yearly reset, a pattern needs both {JJJJ} and the running number {####}. Without
        // a reset, the year may be left out.
        assertFailsWith<InvalidNumberPatternException> { NumberSequenceService.validatePattern("RE-{JJJJ}", resetYearly = true) }
        assertFailsWith<InvalidNumberPatternException> { NumberSequenceService.validatePattern("RE-{####}", resetYearly = true) }
        NumberSequenceService.validatePattern("RE-{####}", resetYearly = false)
    }
}
