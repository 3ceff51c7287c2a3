/*
 * Sets up a throwaway VAT-liable company and posts journal entries for reporting tests through
 * JournalService, with the entry content built by AccountingEngine. bookInvoiceAndExpense posts a
 * sales invoice, optionally its payment, and a bank-paid expense, all dated in March 2026.
 * cashBooking adds a manual two-line entry on 25 March between any two account numbers. Every
 * posting is stamped with the instant now, which lies after all booking dates. close releases the
 * session, then the registry, then deletes the folder.
 */
package de.jalletix.domain.reporting

import de.jalletix.core.ids.FixedAppClock
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.accounting.TaxLine
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import de.jalletix.model.invoice.VatCategoryCode
import java.io.File
import java.nio.file.Files
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * A new SKR03 company (VAT-liable) opened in a session, with one paid invoice (1.000 + 190 USt)
 * and one expense paid by bank (100 + 19 VSt) in March 2026.
 */
internal class ReportingFixture : AutoCloseable {
    /**
     * Public so tests can write export files under the folder that close deletes.
     */
    val dir: File = Files.createTempDirectory("reporting").toFile()
    private val paths = WorkspacePaths(dir)
    private val registry = DriverFactory.openRegistryDatabaseHandle(File(dir, "registry.db"))
    private val workspaces = CompanyWorkspaceService(paths, InMemorySecretStore(), registry.database)
    val session = CompanySession(workspaces, paths).apply {
        adopt(workspaces.create(NewCompanyRequest(name = "Muster GmbH", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "04109", city = "Leipzig")))
    }
    val db get() = session.requireDb()
    val company get() = session.requireCompanyId()
    /**
     * 2 April 2026 lies after every March booking date; clock returns this instant to the use
     * cases.
     */
    val now = Instant.parse("2026-04-02T10:00:00Z")
    val clock = FixedAppClock(now)
    val invoiceDate = LocalDate(2026, 3, 5)
    val expenseDate = LocalDate(2026, 3, 12)

    /**
     * Parses German-formatted amounts, where "1.000,00" is one thousand.
     */
    private fun eur(s: String) = Money.parseGerman(s)

    /**
     * Returns the entries in posting order: invoice, then the payment only when pay is true, then
     * the expense; with pay false the invoice stays open.
     */
    fun bookInvoiceAndExpense(pay: Boolean = true): List<String> {
        // Invoice date and booking date are both 5 March; one 19 percent tax line of 1,000.00 net
        // and 190.00 VAT makes up the 1,190.00 gross.
        val invoice = JournalService.postAndFinalize(
            db, company, invoiceDate, invoiceDate, "Rechnung RE-1",
            AccountingEngine.salesInvoice(
                "cust-1", "sd-1",
                listOf(TaxLine(VatCategoryCode.STANDARD, VatRate.ofInt(19), eur("1.000,00"), eur("190,00"))),
                eur("1.190,00"),
            ),
            "local", now, reference = "RE-1",
        )
        val entries = mutableListOf(invoice)
        if (pay) {
            // The payment on 20 March settles the full 1,190.00 with the same customer id,
            // document id and reference RE-1.
            entries += JournalService.postAndFinalize(
                db, company, LocalDate(2026, 3, 20), LocalDate(2026, 3, 20), "Zahlung RE-1",
                AccountingEngine.customerPayment("cust-1", "sd-1", eur("1.190,00")), "local", now, reference = "RE-1",
            )
        }
        // Office-supplies expense on 12 March: 100.00 net plus 19.00 VAT at 19 percent gives
        // 119.00 gross.
        entries += JournalService.postAndFinalize(
            db, company, expenseDate, expenseDate, "Bürobedarf",
            AccountingEngine.expensePaidDirectly("ex-1", AccountRole.OFFICE_SUPPLIES, eur("100,00"), eur("19,00"), VatRate.ofInt(19), eur("119,00")),
            "local", now, reference = "B-7",
        )
        return entries
    }

    /** A manual booking (finalized unless told otherwise) of [amount] from [debit] to [credit] (account numbers), dated in March. */
    fun cashBooking(debit: String, credit: String, amount: String, finalize: Boolean = true) {
        // Resolves an account number to its id; executeAsOne fails on an unknown number.
        fun id(n: String) = db.accountingQueries.selectAccountByCompanyAndNumber(company, n).executeAsOne().id
        val date = LocalDate(2026, 3, 25)
        // Two balanced lines: for example, "50,00" from 1000 to 8400 debits 1000 with 50.00 and
        // credits 8400 with 50.00.
        val draft = JournalService.createManualDraft(
            db, company, date, date, "Kasse",
            listOf(JournalService.ManualLine(id(debit), eur(amount), eur("0,00")), JournalService.ManualLine(id(credit), eur("0,00"), eur(amount))),
            now = now,
        )
        // Without finalize the entry stays a draft.
        if (finalize) JournalService.finalize(db, draft, company, "local", now)
    }

    override fun close() {
        session.close()
        registry.close()
        dir.deleteRecursively()
    }
}
