/*
 * Tests the DATEV export use case on a reporting fixture that books an invoice, an expense and a
 * payment in March 2026. The first test walks the pre-check, then writes consultant and client
 * numbers straight into the company row and refreshes the session. It then unpacks the exported
 * ZIP and compares the booking batch with the journal. The second test reverses the expense and
 * checks the prepared bookings. The fixture is closed after each test.
 */
package de.jalletix.domain.datevexport

import de.jalletix.core.error.Outcome
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.reporting.ReportingFixture
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDateTime

class DatevExportJobsTest {
    private val fx = ReportingFixture()
    private val datev = DatevExportUseCase(fx.session, fx.clock)
    private val march = DatevPeriod.month(2026, 3)

    @AfterTest
    fun close() = fx.close()

    @Test
    fun `the DATEV ZIP holds a booking batch whose lines match the journal`() {
        fx.bookInvoiceAndExpense()
        // The pre-check stops the export while the consultant and client numbers are missing.
        val blocked = datev.preview(march, DatevExportOptions())
        assertEquals(setOf("DATEV_CONSULTANT", "DATEV_CLIENT"), blocked.errors.map { it.code }.toSet())
        // The missing-document issues are counted apart from the errors: once only the two numbers
        // are set, the preview allows the export although nothing else changed.
        assertEquals(3, blocked.missingDocumentIssues.size)
        assertTrue(datev.export(march, DatevExportOptions(), fx.dir.resolve("exports")) is Outcome.Failure)

        // The numbers are set with raw SQL, and the session is refreshed before the next preview
        // so the preview works from the updated company row.
        fx.session.requireOpen().driver!!.execute(null, "UPDATE company SET datev_consultant_number = '1234567', datev_client_number = '12345'", 0)
        fx.session.refresh()
        val preview = datev.preview(march, DatevExportOptions())
        assertTrue(preview.canExport, preview.issues.toString())

        val result = datev.export(march, DatevExportOptions(), fx.dir.resolve("exports"))
        val exported = (result as Outcome.Success).value
        ZipFile(exported.file).use { zip ->
            val names = zip.entries().toList().map { it.name }
            val batch = names.single { it.startsWith("EXTF_Buchungsstapel") }
            assertTrue("EXTF_Debitoren_Kreditoren.csv" in names, names.toString())
            assertTrue(names.any { it.endsWith(".pdf") }, names.toString())
            // The batch is decoded as ISO-8859-1 and blank lines are dropped before the header and
            // the amounts are checked.
            val lines = zip.getInputStream(zip.getEntry(batch)).readBytes().toString(Charsets.ISO_8859_1).lines().filter { it.isNotBlank() }
            assertTrue(lines[0].startsWith("\"EXTF\";700"), lines[0])
            // Header, column names, then one gross line per journal entry by date: invoice (5.3.), expense (12.3.), payment (20.3.).
            val amounts = lines.drop(2).map { it.substringBefore(';') }
            // Amounts are the first field of each line and use comma decimals, so 119,00 is the
            // 11900-cent expense that the second test filters on.
            assertEquals(listOf("1190,00", "119,00", "1190,00"), amounts)
            assertEquals(3, exported.bookingCount)
        }
    }

    @Test
    fun `a reversal goes to DATEV as a general reversal of the original booking`() {
        val entries = fx.bookInvoiceAndExpense(pay = false)
        // Without the payment, the last entry is the expense; it is reversed on its own expense
        // date.
        JournalService.reverse(fx.db, fx.company, entries.last(), "local", fx.expenseDate, fx.now, reason = "Fehlbuchung")
        val bookings = datev.service().prepare(march, DatevExportOptions(), LocalDateTime(2026, 4, 2, 10, 0)).bookings
        val expense = bookings.filter { it.amountCents == 11900L }
        // Both the original expense and its reversal carry 11900 cents, and the sorted flags false
        // and true show that exactly one of them is a general reversal. The single distinct pair
        // shows that the reversal keeps the original account and counter account rather than
        // swapping them.
        assertEquals(listOf(false, true), expense.map { it.generalReversal }.sorted())
        assertEquals(1, expense.map { it.account to it.counterAccount }.distinct().size)
    }
}
