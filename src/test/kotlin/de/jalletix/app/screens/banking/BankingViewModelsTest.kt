/*
 * Runs bank import and reconciliation end to end through the same view models the banking screens
 * use, against one company database from companySession. All tests share the fields below: one
 * session, a fixed clock, services built on that session, and one business account created with
 * the test instance, whose IBAN has the same digits as the one in the generated CAMT statement.
 * importThroughWizard pushes a one-entry statement through BankImportWizardViewModel stage by
 * stage. The tests then watch the effect through TransactionsViewModel, ImportHistoryViewModel or
 * ReconciliationViewModel, which share one BankingContext with the wizard.
 */
package de.jalletix.app.screens.banking

import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.app.screens.onboarding.OnboardingImport
import de.jalletix.app.screens.onboarding.OnboardingImportQueue
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.banking.BankAccountInput
import de.jalletix.domain.banking.BankAccountService
import de.jalletix.domain.banking.BankImportService
import de.jalletix.domain.banking.BankTransactionRepository
import de.jalletix.domain.banking.MatchingEngine
import de.jalletix.domain.banking.ReconciliationService
import de.jalletix.domain.banking.companySession
import de.jalletix.domain.contacts.AddressInput
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.CustomerDraft
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.licensing.TrialLicenseGate
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.purchases.ExpenseRepository
import de.jalletix.domain.purchases.ReceiptsRepository
import de.jalletix.domain.purchases.ocr.HeuristicGermanOcrEngine
import de.jalletix.domain.sales.DraftSalesDocumentUseCase
import de.jalletix.domain.sales.FinalizeSalesDocumentUseCase
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesLineInput
import de.jalletix.domain.sales.trialLicenses
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** The banking jobs run through the view models the screens use, on a company database. */
class BankingViewModelsTest {
    /**
     * JUnit gives each test a fresh temporary folder; here only the trial licence store used by
     * invoice lives in it.
     */
    @TempDir lateinit var root: File
    private val session = companySession()
    /**
     * A getter, so each access asks the session for its database at call time rather than holding
     * one captured at construction.
     */
    private val db get() = session.requireDb()
    /**
     * Services given this clock read the same instant on every call, so results don't depend on
     * when the test runs.
     */
    private val clock = FixedAppClock(Instant.parse("2026-03-10T09:00:00Z"))
    private val archive = DocumentArchiveService(session)
    private val accounts = BankAccountService(session, clock)
    private val imports = BankImportService(session, archive, clock)
    private val transactions = BankTransactionRepository(session)
    /**
     * Reconciliation is built on the expense and receipt repositories, and the receipt one also
     * needs the archive and an OCR engine; only the second test uses it, through
     * ReconciliationViewModel.
     */
    private val recon = ReconciliationService(session, ExpenseRepository(session), ReceiptsRepository(session, archive, HeuristicGermanOcrEngine()), clock)
    private val context = BankingContext()
    /**
     * Created eagerly with the instance, so each test starts with this one account; assertIs fails
     * the construction if create returns anything but Success, and value unwraps the row.
     */
    private val account = assertIs<Outcome.Success<de.jalletix.data.Bank_account>>(accounts.create(
        BankAccountInput("Geschäftskonto", null, "DE89 3704 0044 0532 0130 00", null, Money.zero(), kotlinx.datetime.LocalDate(2026, 1, 1)),
    )).value

    /**
     * Blocks until the current or a later value passes test and returns it; first checks the
     * current value too, so a state that already matches returns at once, and the 10 s timeout
     * turns a hang into a failure.
     */
    private fun <S> StateFlow<S>.await(test: (S) -> Boolean): S = runBlocking { withTimeout(10_000) { first(test) } }

    /**
     * Builds a camt.053 statement with one booked credit entry in EUR; amount and reference are
     * pasted into the XML unescaped, so they must not contain XML special characters.
     */
    private fun camt(amount: String, reference: String) = """<?xml version="1.0" encoding="UTF-8"?>
        <Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.053.001.08"><BkToCstmrStmt><Stmt><Id>1</Id>
        <Acct><Id><IBAN>DE89370400440532013000</IBAN></Id></Acct>
        <Ntry><Amt Ccy="EUR">$amount</Amt><CdtDbtInd>CRDT</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts>
        <BookgDt><Dt>2026-03-09</Dt></BookgDt><NtryDtls><TxDtls>
        <RltdPties><Dbtr><Pty><Nm>Bäckerei Schmidt</Nm></Pty></Dbtr></RltdPties><RmtInf><Ustrd>$reference</Ustrd></RmtInf>
        </TxDtls></NtryDtls></Ntry></Stmt></BkToCstmrStmt></Document>""".toByteArray()

    /**
     * Runs the wizard from the file to DONE, as the screen's "Weiter" does; the file is picked in the
     * wizard or, with [fromOnboarding], queued during onboarding and taken over on entry.
     */
    private fun importThroughWizard(bytes: ByteArray, fromOnboarding: Boolean = false) {
        val wizard = BankImportWizardViewModel(imports, accounts, context)
        val file = PickedFile("auszug.xml", bytes, "application/xml")
        val queue = OnboardingImportQueue()
        // Queues the file under BankTransactions as onboarding would, for enter to take over;
        // without fromOnboarding the queue stays empty and the file is loaded explicitly below.
        // Either way the queue must be empty after enter.
        if (fromOnboarding) queue.set(mapOf(OnboardingImport.BankTransactions to file))
        wizard.enter(queue)
        assertTrue(queue.pending.value.isEmpty())
        if (!fromOnboarding) wizard.loadFile(file)
        // Stepping starts only once the file is parsed into prepared and no work is running.
        wizard.state.await { it.prepared != null && !it.busy }
        while (wizard.state.value.stage != WizardStage.DONE) {
            val at = wizard.state.value.stage
            wizard.next()
            // Waits until the stage has moved on and work has stopped, or an error appeared, so a
            // failed step ends the wait at once instead of timing out; the next assert then fails
            // the test on that error.
            wizard.state.await { (it.stage != at && !it.busy) || it.error != null }
            assertNull(wizard.state.value.error)
        }
        // The statement holds one entry, so exactly one transaction must come out of the import.
        assertEquals(1, wizard.state.value.result!!.imported)
    }

    /**
     * Creates a company customer and a finalized invoice for it, whose number the payment
     * reference can then quote.
     */
    private fun invoice(net: String): SalesDocument {
        val customer = assertIs<Outcome.Success<de.jalletix.domain.contacts.Customer>>(CustomerRepository.create(
            db,
            CustomerDraft(session.requireCompanyId(), ContactType.COMPANY, "Bäckerei Schmidt GmbH", null, null,
                AddressInput("Hauptstr. 5", postalCode = "04109", city = "Leipzig"), null, null, null, null, null, null),
            "local", clock.now(),
        )).value
        val drafts = DraftSalesDocumentUseCase(session, clock)
        val draft = drafts.createDraft(NumberSequenceDocType.RECHNUNG, customer.id)
        // One line of quantity 1 at unit price net with 19 % VAT; for net 100 the gross is 100 +
        // 19 = 119.00, the amount the matching test books.
        drafts.recalculate(draft, listOf(SalesLineInput(
            id = "line-$net", position = 1, name = "Brot", quantity = Quantity.of(Decimal.parse("1")), unitCode = "C62",
            unitPrice = UnitPrice.of(Decimal.parse(net)), vatRate = VatRate.ofInt(19),
        )))
        // Finalizing goes through a trial licence gate whose licences live under the temp root;
        // assertIs fails the test unless finalize succeeds.
        return assertIs<Outcome.Success<SalesDocument>>(FinalizeSalesDocumentUseCase(session, clock, TrialLicenseGate(trialLicenses(root, clock))).finalize(draft.id)).value
    }

    @Test
    fun `a CAMT statement queued in onboarding and imported through the wizard lands in the transactions list, and undoing the import clears it`() {
        // Created before the import, so the test proves the list updates on its own when the
        // import lands.
        val list = TransactionsViewModel(session, transactions, context)
        assertEquals(0, list.state.value.rows.size)
        importThroughWizard(camt("42.00", "Miete März"), fromOnboarding = true)

        // single fails if the import produced more than one row.
        val shown = list.state.await { it.rows.isNotEmpty() }.rows.single()
        assertEquals("Miete März", shown.reference)
        assertEquals(account.id, shown.bank_account_id)

        val history = ImportHistoryViewModel(imports, context)
        // Undo is two-step: askUndo marks the one import in the history, confirmUndo carries it
        // out.
        history.askUndo(history.state.value.rows.single())
        history.confirmUndo()
        assertNull(history.state.value.error)
        // After the undo the list must become empty without a manual refresh.
        list.state.await { it.rows.isEmpty() }
    }

    @Test
    fun `a payment is matched to its open invoice through the reconciliation worklist and unmatched again`() {
        val doc = invoice("100")
        // The credit equals the invoice's gross of 119.00 and the reference names the invoice
        // number, giving the engine both an exact amount and the number to suggest this invoice.
        importThroughWizard(camt("119.00", "Rechnung ${doc.number}"))
        val vm = ReconciliationViewModel(session, transactions, MatchingEngine(session), recon, imports, context, clock)
        vm.enter()
        // The top suggestion must point at the invoice.
        assertEquals(doc.id, vm.state.value.suggestions.first().candidate?.targetId)

        // assignTop applies the first suggestion and leaves its transaction selected; afterwards
        // the transaction reads MATCHED and the invoice's open item PAID.
        vm.assignTop()
        assertNull(vm.state.value.error)
        val txId = vm.state.value.selectedId!!
        assertEquals("MATCHED", transactions.find(txId)!!.status)
        assertEquals("PAID", db.accountingQueries.selectOpenItemBySalesDocument(doc.id).executeAsOne().status)

        // unmatch acts on the selected transaction, so it is selected first; both statuses then
        // return to UNMATCHED and OPEN.
        vm.select(txId)
        vm.unmatch()
        assertEquals("UNMATCHED", transactions.find(txId)!!.status)
        assertEquals("OPEN", db.accountingQueries.selectOpenItemBySalesDocument(doc.id).executeAsOne().status)
    }
}
