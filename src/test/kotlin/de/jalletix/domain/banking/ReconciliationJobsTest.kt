/*
 * Tests bank reconciliation end to end on one company session. Each test finalizes invoices
 * through the sales use cases, imports a one-entry camt.053 statement into the single bank
 * account, and then drives ReconciliationService to match, unmatch, ignore or book the
 * transaction. The assertions read several places at once: the transaction status and allocations,
 * the invoice's open item, the account's ledger balance and the journal. A match must therefore
 * update all of them together, and an unmatch must undo all of them. The account opens at zero, so
 * every balance check equals the net of the test's own bookings.
 */
package de.jalletix.domain.banking

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.accounting.JournalService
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
import kotlin.test.assertTrue
import kotlin.time.Instant
import org.junit.jupiter.api.io.TempDir

class ReconciliationJobsTest {
    /**
     * The trial licence store built in invoice() lives in this folder, which JUnit provides.
     */
    @TempDir lateinit var root: File
    private val session = companySession()
    private val db get() = session.requireDb()
    private val companyId get() = session.requireCompanyId()
    /**
     * Every service shares this fixed clock, so imports, postings and invoice dates do not depend
     * on when the test runs.
     */
    private val clock = FixedAppClock(Instant.parse("2026-03-10T09:00:00Z"))
    private val archive = DocumentArchiveService(session)
    private val accounts = BankAccountService(session, clock)
    private val imports = BankImportService(session, archive, clock)
    private val transactions = BankTransactionRepository(session)
    private val expenses = ExpenseRepository(session)
    /**
     * The expense repository is the same instance the tests read from, so an expense that a
     * NewExpense allocation creates can be looked up with expenses.byId.
     */
    private val recon = ReconciliationService(session, expenses, ReceiptsRepository(session, archive, HeuristicGermanOcrEngine()), clock)
    /**
     * The statements below name this IBAN without spaces. The zero opening balance is the baseline
     * for every bankBalance check.
     */
    private val account = accounts.create(
        BankAccountInput("Geschäftskonto", null, "DE89 3704 0044 0532 0130 00", null, Money.zero(), kotlinx.datetime.LocalDate(2026, 1, 1)),
    ).ok()

    private fun eur(text: String) = Money.parseGerman(text)
    /**
     * Fails the test with the outcome's text unless it is a success, and otherwise unwraps the
     * value.
     */
    private fun <T> Outcome<T>.ok(): T = assertIs<Outcome.Success<T>>(this, "$this").value

    /**
     * Creates a new customer and a one-line invoice for one piece at the given net price and 19 %
     * VAT, then finalizes it so it has a number. A net of "100" gives a gross of 119,00.
     */
    private fun invoice(net: String): SalesDocument {
        val customer = CustomerRepository.create(
            db,
            CustomerDraft(companyId, ContactType.COMPANY, "Bäckerei Schmidt GmbH", null, null,
                AddressInput("Hauptstr. 5", postalCode = "04109", city = "Leipzig"), null, null, null, null, null, null),
            "local", clock.now(),
        ).ok()
        val drafts = DraftSalesDocumentUseCase(session, clock)
        val draft = drafts.createDraft(NumberSequenceDocType.RECHNUNG, customer.id)
        drafts.recalculate(draft, listOf(SalesLineInput(
            id = "line-$net", position = 1, name = "Brot", quantity = Quantity.of(Decimal.parse("1")), unitCode = "C62",
            unitPrice = UnitPrice.of(Decimal.parse(net)), vatRate = VatRate.ofInt(19),
        )))
        // Finalizing passes through the trial licence gate, and any failure stops the test at
        // ok().
        return FinalizeSalesDocumentUseCase(session, clock, TrialLicenseGate(trialLicenses(root, clock))).finalize(draft.id).ok()
    }

    /** Imports one statement line and returns its transaction. */
    private fun statementLine(amount: String, reference: String, name: String = "Bäckerei Schmidt"): String {
        // The sign only picks the direction. "-59.50" becomes a DBIT entry of 59.50, and any other
        // amount becomes a CRDT entry.
        val credit = if (amount.startsWith("-")) "DBIT" else "CRDT"
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.053.001.08"><BkToCstmrStmt><Stmt><Id>1</Id>
            <Acct><Id><IBAN>DE89370400440532013000</IBAN></Id></Acct>
            <Ntry><Amt Ccy="EUR">${amount.removePrefix("-")}</Amt><CdtDbtInd>$credit</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts>
            <BookgDt><Dt>2026-03-09</Dt></BookgDt><NtryDtls><TxDtls>
            <RltdPties><Dbtr><Pty><Nm>$name</Nm></Pty></Dbtr></RltdPties><RmtInf><Ustrd>$reference</Ustrd></RmtInf>
            </TxDtls></NtryDtls></Ntry></Stmt></BkToCstmrStmt></Document>"""
        // prepare parses the bytes under a file name taken from the reference, and commit books
        // the single entry into the test account.
        imports.commit(imports.prepare("$reference.xml", xml.toByteArray()).ok(), account.id).ok()
        // The transaction is found by reference among the open ones, so each statement line in one
        // test needs a reference of its own.
        return transactions.page(TransactionFilter(openOnly = true)).rows.first { it.reference == reference }.id
    }

    /**
     * executeAsOne expects exactly one open item per sales document.
     */
    private fun openItem(doc: SalesDocument) = db.accountingQueries.selectOpenItemBySalesDocument(doc.id).executeAsOne()
    private fun bankBalance() = accounts.list().single().ledgerBalance
    private fun status(txId: String) = transactions.find(txId)!!.status

    @Test
    fun `a payment matched to an open invoice closes its open item and posts, and unmatch reverses it`() {
        // A net of 100 at 19 % gives the 119,00 that the statement line pays exactly.
        val doc = invoice("100")
        val txId = statementLine("119.00", "Rechnung ${doc.number}")
        // The reference carries the invoice number, and the test expects this invoice as the top
        // suggestion at HIGH.
        val top = MatchingEngine(session).suggest(txId).first()
        assertEquals(doc.id, top.candidate?.targetId)
        assertEquals(MatchLevel.HIGH, top.level)

        // Allocating the full 119,00 settles the invoice. The transaction becomes MATCHED, the
        // open item becomes PAID, and the balance goes from 0 to 119,00.
        val result = recon.confirmMatch(txId, listOf(AllocationSpec.Invoice(doc.id, eur("119,00")))).ok()
        assertEquals("MATCHED", result.status)
        assertEquals("PAID", openItem(doc).status)
        assertEquals(eur("119,00"), bankBalance())
        assertTrue(transactions.allocations(txId).single().label.startsWith(doc.number!!))

        // unmatch returns the number of allocations it undid: 1 here, and 2 after the two-part
        // overpayment match below.
        assertEquals(1, recon.unmatch(txId).ok())
        assertEquals("OPEN", openItem(doc).status)
        assertEquals("UNMATCHED", status(txId))
        assertEquals(eur("0,00"), bankBalance())
        // The journal entry posted by the match is still found afterwards, with status REVERSED.
        assertEquals("REVERSED", JournalService.journalEntriesForSource(db, "SALES_DOCUMENT", doc.id)
            .single { it.id == result.journalEntryIds.single() }.status)
    }

    @Test
    fun `an overpayment asks first, then books the rest as customer credit, and a split pays two invoices`() {
        val doc = invoice("100")
        // Paying 150,00 against an invoice of 119,00 overpays it by 31,00.
        val txId = statementLine("150.00", "Rechnung ${doc.number}")
        // Without an OverpaymentChoice the match is refused with the excess in the error details,
        // and nothing is booked.
        val asked = assertIs<Outcome.Failure>(recon.confirmMatch(txId, listOf(AllocationSpec.Invoice(doc.id, eur("150,00")))))
        assertEquals("OVERPAYMENT:31.00", asked.error.details)
        assertEquals("UNMATCHED", status(txId))

        // With CustomerCredit the same allocation succeeds, and the 31,00 goes to a second
        // allocation of type CUSTOMER_CREDIT.
        val credited = recon.confirmMatch(txId, listOf(AllocationSpec.Invoice(doc.id, eur("150,00"))), OverpaymentChoice.CustomerCredit).ok()
        assertEquals(setOf("SALES_DOCUMENT", "CUSTOMER_CREDIT"), transactions.allocations(txId).map { it.allocation.target_type }.toSet())
        assertEquals("MATCHED", credited.status)
        // Unmatching frees the first invoice again, so the split payment below can settle it.
        assertEquals(2, recon.unmatch(txId).ok())

        val second = invoice("50")
        // 178,50 covers 119,00 for the first invoice and 50,00 toward the second, which leaves
        // 9,50 of the transaction unallocated.
        val split = statementLine("178.50", "Sammelzahlung")
        val parts = listOf(AllocationSpec.Invoice(doc.id, eur("119,00")), AllocationSpec.Invoice(second.id, eur("50,00")))
        // The unallocated 9,50 makes the transaction PARTIALLY_MATCHED. The second invoice, at
        // 59,50 gross, is only PARTIALLY_PAID by the 50,00.
        assertEquals("PARTIALLY_MATCHED", recon.confirmMatch(split, parts).ok().status)
        assertEquals("PARTIALLY_PAID", openItem(second).status)
        // A further 10,00 on the same transaction is refused. That amount is more than the 9,50
        // left on the transaction and also more than the 9,50 still open on the second invoice.
        assertIs<Outcome.Failure>(recon.confirmMatch(split, listOf(AllocationSpec.Invoice(second.id, eur("10,00")))))
    }

    @Test
    fun `an outgoing payment becomes a new expense, and an ignored transaction is matched only once unignored`() {
        // The leading minus turns this into an outgoing DBIT payment to a different counterparty.
        val txId = statementLine("-59.50", "Bürobedarf März", "Papier Meier")
        recon.ignore(txId).ok()
        assertEquals("IGNORED", status(txId))
        // An ignored transaction refuses every allocation, here a fee for the full amount.
        assertIs<Outcome.Failure>(recon.confirmMatch(txId, listOf(AllocationSpec.Fee(eur("59,50")))))
        recon.unignore(txId).ok()

        val spec = AllocationSpec.NewExpense(eur("59,50"), "Papier Meier", null, VatRate.ofInt(19), null)
        recon.confirmMatch(txId, listOf(spec)).ok()
        // The target_id of the single allocation is the id of the expense that the match created.
        val expense = expenses.byId(transactions.allocations(txId).single().allocation.target_id!!)!!
        assertEquals(eur("59,50"), expense.gross)
        // The outgoing payment takes the balance from 0 to -59,50, and unmatching brings it back
        // to 0.
        assertEquals(eur("-59,50"), bankBalance())
        recon.unmatch(txId).ok()
        assertEquals(eur("0,00"), bankBalance())
    }
}
