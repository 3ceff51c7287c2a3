/*
 * Checks the accounting screens' view models against a ReportingFixture database. The first test
 * takes a manual booking from template to draft, final and reversed, and follows it into the
 * journal and its CSV export. The second checks the accounts tab's ledger and its account-number
 * check, and the third exports a month to DATEV. Writes in the editor and account form finish in
 * the background and are awaited through the StateFlow extension. The journal and ledger are read
 * right after the call that loads them. The fixture is closed after each test.
 */
package de.jalletix.app.screens.accounting

import de.jalletix.app.screens.datevexport.DatevExportViewModel
import de.jalletix.core.money.Money
import de.jalletix.domain.datevexport.DatevExportUseCase
import de.jalletix.domain.datevexport.DatevPeriod
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.reporting.ReportingFixture
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AccountingScreensJobsTest {
    private val fx = ReportingFixture()

    @AfterTest
    fun close() = fx.close()

    /**
     * Works for any of the view models' state flows: it waits up to 20 seconds for the first value
     * that passes the check.
     */
    private fun <T> StateFlow<T>.await(check: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { first(check) } }

    /**
     * Finds an account of the fixture company by its number. executeAsOne throws if there is no
     * matching row or more than one.
     */
    private fun accountId(number: String) =
        fx.db.accountingQueries.selectAccountByCompanyAndNumber(fx.company, number).executeAsOne().id

    @Test
    fun `a manual booking from a template is saved, finalized and reversed in the editor and shows in the journal`() {
        val editor = BookingEditorViewModel(fx.session, DocumentArchiveService(fx.session))
        editor.load(null)
        editor.applyTemplate(PostingTemplateKey.OFFICE_SUPPLIES_CASH)
        // The template fills exactly two lines, and destructuring takes the first as the debit
        // line and the second as the credit line.
        val (debitLine, creditLine) = editor.state.value.lines
        // The office-supplies-in-cash template debits 4930 and credits cash account 1000.
        assertEquals(listOf(accountId("4930"), accountId("1000")), listOf(debitLine.accountId, creditLine.accountId))
        editor.setReference("K-1")
        editor.setDescription("Druckerpapier")
        editor.setLineDebit(debitLine.key, "42,50")
        // Debit and credit are the same amount, so the entry balances.
        editor.setLineCredit(creditLine.key, "42,50")
        var saved: String? = null
        // The callback delivers the saved entry's id, which is used later to find its journal row.
        editor.saveDraft { saved = it }
        val draft = editor.state.await { it.entryId != null }
        assertEquals("DRAFT", draft.status)

        editor.finalizeBooking()
        assertEquals("FINAL", editor.state.await { it.status != "DRAFT" }.status)

        val journal = JournalViewModel(fx.session)
        // JournalViewModel has loaded its rows once constructed. single() fails if the entry is
        // missing or appears twice.
        val row = journal.state.value.rows.single { it.id == saved }
        assertEquals(Money.parseGerman("42,50"), row.amount)
        assertEquals(accountingStrings.statusFinal, row.statusLabel)
        journal.toggleSelect(row)
        val csv = File(fx.dir, "journal.csv")
        journal.exportSelectedCsv(csv)
        // The exported row has the reference and the description as neighbouring
        // semicolon-separated fields.
        assertTrue(csv.readText().contains("K-1;Druckerpapier"))

        editor.openStornoConfirm()
        var storno: String? = null
        // The callback delivers the reversing entry's id. The journal only shows it after
        // reload().
        editor.confirmStorno { storno = it }
        assertEquals("REVERSED", editor.state.await { it.status == "REVERSED" }.status)
        journal.reload()
        assertTrue(journal.state.value.rows.any { it.id == storno })
    }

    @Test
    fun `the accounts tab shows an account's ledger and refuses an account number outside the chart`() {
        fx.cashBooking("4930", "1000", "10,00")
        val accounts = AccountsViewModel(fx.session)
        accounts.selectAccount(accountId("1000"))
        // The one cash booking gives the cash account exactly one ledger row.
        assertEquals(1, accounts.state.value.ledgerRows.size)
        accounts.openCreateModal()
        accounts.updateCreateForm { it.copy(number = "12", name = "Zu kurz") }
        accounts.submitCreateAccount()
        // "12" is refused as an account number outside the chart. The error arrives in the
        // background and the modal stays open for correction.
        assertNotNull(accounts.state.await { it.createForm.error != null }.createForm.error)
        assertTrue(accounts.state.value.createModalOpen)
    }

    @Test
    fun `the DATEV dialog's view model writes the ZIP for a month`() {
        fx.bookInvoiceAndExpense()
        // Sets the DATEV consultant and client numbers with raw SQL. refresh() makes the session
        // read the changed company row before the export.
        fx.session.requireOpen().driver!!.execute(null, "UPDATE company SET datev_consultant_number = '1234567', datev_client_number = '12345'", 0)
        fx.session.refresh()
        val datev = DatevExportViewModel(DatevExportUseCase(fx.session, fx.clock))
        datev.selectPeriod(DatevPeriod.month(2026, 3))
        datev.export(File(fx.dir, "exports"))
        // If no result is set, the whole state is printed as the failure text, so an error field
        // is visible.
        val result = assertNotNull(datev.state.value.result, datev.state.value.toString())
        assertTrue(result.file.isFile && result.bookingCount > 0)
    }
}
