/*
 * Tests the EXTF export path. DatevWriters picks a writer by format version, and the writer
 * renders a booking or master-data batch as Windows-1252 CSV lines separated by CRLF.
 * DatevValidator collects issues for a batch before export, and DatevZipPackager bundles the CSV
 * with attached files. One shared header and one shared booking feed all four tests. The
 * assertions fix exact column positions, quoting and number formats, so moving a column in a
 * writer breaks them.
 */
package de.jalletix.datev

import de.jalletix.model.datev.DatevBooking
import de.jalletix.model.datev.DatevBookingBatch
import de.jalletix.model.datev.DatevDebitCredit
import de.jalletix.model.datev.DatevHeader
import de.jalletix.model.datev.DatevMasterBatch
import de.jalletix.model.datev.DatevMasterRecord
import de.jalletix.model.datev.DatevIssueSeverity
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import java.time.LocalDateTime as JavaLocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DatevExportTest {

    private val header = DatevHeader(
        createdAt = LocalDateTime(2026, 4, 2, 9, 30, 5, 123_000_000),
        consultantNumber = "1234567",
        clientNumber = "10001",
        fiscalYearStart = LocalDate(2026, 1, 1),
        dateFrom = LocalDate(2026, 3, 1),
        dateTo = LocalDate(2026, 3, 31),
        label = "JalleTix März 2026",
    )

    private val booking = DatevBooking(
        amountCents = 11956,
        debitCredit = DatevDebitCredit.SOLL,
        account = "1200",
        counterAccount = "8400",
        buKey = "3",
        documentDate = LocalDate(2026, 3, 15),
        documentField1 = "RE-2026-017",
        postingText = "Müller GmbH",
        taxPeriodDate = LocalDate(2026, 3, 15),
    )

    /**
     * Decodes with the code page the writer uses and splits on CRLF: row 0 is the file header, row
     * 1 the column names, and data rows start at row 2.
     */
    private fun lines(bytes: ByteArray) = String(bytes, charset("windows-1252")).split("\r\n")

    @Test
    fun `an EXTF 700 booking batch has the DATEV header, column row and booking line in CP1252`() {
        // forVersion returns a nullable writer; version 700 must resolve to one.
        val writer = DatevWriters.forVersion(700)!!
        val bytes = writer.writeBookings(DatevBookingBatch(header, listOf(booking)))
        val lines = lines(bytes)

        val head = lines[0].split(";")
        assertEquals(31, head.size)
        // Text fields are quoted and numbers are not. createdAt becomes a 17-digit stamp ending in
        // milliseconds, where 123_000_000 nanoseconds give 123.
        assertEquals(listOf("\"EXTF\"", "700", "21", "\"Buchungsstapel\"", "13", "20260402093005123"), head.take(6))
        // Consultant and client numbers, fiscal year start and period bounds as yyyyMMdd, and the
        // quoted label; the 4 between them is set by the writer, not by the header.
        assertEquals(listOf("1234567", "10001", "20260101", "4", "20260301", "20260331", "\"JalleTix März 2026\""), head.subList(10, 17))
        assertEquals(DatevBookingColumns.NAMES.joinToString(";"), lines[1])

        val row = lines[2].split(";")
        assertEquals(DatevBookingColumns.NAMES.size, row.size)
        // 11956 cents render as 119,56 with a decimal comma, and SOLL becomes a quoted S.
        assertEquals(listOf("119,56", "\"S\"", "\"EUR\""), row.take(3))
        // The document date is shortened to ddMM (1503), while the Datum Zuord. column below keeps
        // the full ddMMyyyy.
        assertEquals(listOf("1200", "8400", "3", "1503", "\"RE-2026-017\""), row.subList(6, 11))
        assertEquals("\"Müller GmbH\"", row[13])
        assertEquals("15032026", row[bookingColumn("Datum Zuord.")])
        // "ü" is one byte in Windows-1252.
        assertTrue(bytes.contains(0xFC.toByte()))
    }

    @Test
    fun `master data puts persons, companies and supplier terms in their own columns`() {
        val person = DatevMasterRecord(account = "10001", name = "Schmidt", addresseeType = 1, firstName = "Anna",
            countryCode = "DE", vatId = "123456789", paymentTermDays = 14)
        val supplier = DatevMasterRecord(account = "70001", name = "Müller GmbH", addresseeType = 2,
            iban = "de02 1203 0000 0000 2020 51", bic = "byladem1001", bankName = "DKB",
            paymentTermDays = 30, isSupplier = true, partnerNumber = "L-0001")
        val lines = lines(DatevWriters.forVersion(700)!!.writeMasterData(DatevMasterBatch(header, listOf(person, supplier))))

        // The master-data header differs from the booking header in its category fields: 16 and
        // Debitoren/Kreditoren instead of 21 and Buchungsstapel, followed by 5 instead of 13.
        assertEquals(listOf("\"EXTF\"", "700", "16", "\"Debitoren/Kreditoren\"", "5"), lines[0].split(";").take(5))
        val p = lines[2].split(";")
        // For a person, the name goes into the surname column with the first name beside it, and
        // the column between account and name stays empty; addresseeType is written quoted.
        assertEquals(listOf("10001", "", "", "\"Schmidt\"", "\"Anna\"", "", "\"1\""), p.take(7))
        assertEquals(listOf("\"DE\"", "\"123456789\""), p.subList(8, 10))
        assertEquals("14", p[109])
        val s = lines[3].split(";")
        assertEquals("\"Müller GmbH\"", s[1])
        // IBAN and BIC are upper-cased and the IBAN loses its spaces; the country column reads DE
        // although the supplier record sets no countryCode.
        assertEquals(listOf("\"DE\"", "\"DE02120300000000202051\"", "", "\"BYLADEM1001\""), s.subList(43, 47))
        // Payment terms go to column 109 for the customer and column 111 for the supplier, so the
        // supplier leaves 109 empty.
        assertEquals("30", s[111])
        assertEquals("", s[109])
        assertEquals("\"L-0001\"", s[219])
    }

    @Test
    fun `the validator reports header errors and booking problems together`() {
        // This copy has a zero amount, the same account on both sides and a character outside
        // Windows-1252.
        val bad = booking.copy(amountCents = 0, account = "8400", postingText = "Kaffee ☕")
        val issues = DatevValidator.validate(
            DatevBookingBatch(header.copy(consultantNumber = "abc"), listOf(booking, bad)),
        )
        // Header issues come first, then the bad booking's issues; the valid first booking adds
        // none.
        assertEquals(listOf("DATEV_CONSULTANT", "DATEV_AMOUNT", "DATEV_SAME_ACCOUNT", "DATEV_CHARSET"), issues.map { it.code })
        assertEquals(DatevIssueSeverity.WARNING, issues.last().severity)
        // The charset warning quotes the text that holds the character.
        assertTrue(issues.last().what.contains("☕"))
        assertTrue(DatevValidator.validate(DatevBookingBatch(header, listOf(booking))).isEmpty())
    }

    @Test
    fun `the ZIP package holds every file under its path`() {
        val csv = DatevWriters.forVersion(700)!!.writeBookings(DatevBookingBatch(header, listOf(booking)))
        val zip = DatevZipPackager.pack(
            listOf(DatevPackageEntry("EXTF_Buchungsstapel.csv", csv), DatevPackageEntry("Belege/RE-2026-017.pdf", byteArrayOf(1, 2))),
            JavaLocalDateTime.of(2026, 4, 2, 9, 30),
        )
        val back = DatevZipPackager.unpack(zip)
        // Entry order and slash-separated folder paths survive the pack and unpack round trip.
        assertEquals(listOf("EXTF_Buchungsstapel.csv", "Belege/RE-2026-017.pdf"), back.keys.toList())
        assertTrue(back.getValue("EXTF_Buchungsstapel.csv").contentEquals(csv))
    }
}
