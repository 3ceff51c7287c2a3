/*
 * Drives the accounting services end to end on an encrypted company database in a temporary file.
 * Each test instance seeds one company with the SKR03 chart and default tax codes in init. Tests
 * then post, draft, finalize, reverse or settle through JournalService, AccountingEngine and
 * OpenItemService, and check the results through AccountService balances, journal queries and the
 * audit chain. Balances are keyed by account number, with debits positive and credits negative, as
 * the 1400 and 8400 figures show. The fields build a new database per instance, and close releases
 * the handle after each test.
 */
package de.jalletix.domain.accounting

import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.driver.DriverFactory
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.ChainVerificationResult
import de.jalletix.model.invoice.VatCategoryCode
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

class AccountingJobsTest {
    private val dir = Files.createTempDirectory("accounting").toFile().apply { deleteOnExit() }
    private val handle = DriverFactory.openCompanyDatabaseHandle(dir.resolve("company.db"), DriverFactory.newEncryptionKey())
    private val db: JalleTixDatabase = handle.database
    private val company = "c1"
    private val date = LocalDate(2026, 9, 28)
    private val now = Instant.parse("2026-09-28T10:00:00Z")

    /**
     * Writes the minimal company row straight through the driver, with values spliced into the SQL
     * text, before any seeding uses the company id.
     */
    private fun insertCompany(id: String) = handle.driver.execute(
        null,
        "INSERT INTO company (id, name, legal_name, street, postal_code, city, created_at, updated_at) " +
            "VALUES ('$id', 'Muster', 'Muster GmbH', 'Hauptstr. 1', '10115', 'Berlin', '$now', '$now')",
        0,
    )

    init {
        insertCompany(company)
        ChartOfAccountsSeeder.seed(db, company, ChartOfAccountsSeeder.Chart.SKR03)
        TaxCodeRegistry.seedDefaults(db, company)
    }

    @AfterTest
    fun close() = handle.close()

    private fun eur(text: String) = Money.parseGerman(text)

    private fun balances(): Map<String, Money> =
        AccountService.accountsWithBalances(db, company).associate { it.account.number to it.balance }

    private fun accountId(number: String) =
        db.accountingQueries.selectAccountByCompanyAndNumber(company, number).executeAsOne().id

    @Test
    fun `an invoice posted and reversed leaves every account at zero`() {
        // A 100,00 net sale at 19 % gives 19,00 VAT and 119,00 gross, and the engine turns it into
        // journal lines.
        val lines = AccountingEngine.salesInvoice(
            customerId = "cust-1",
            salesDocumentId = "sd-1",
            taxLines = listOf(TaxLine(VatCategoryCode.STANDARD, VatRate.ofInt(19), eur("100,00"), eur("19,00"))),
            grossTotal = eur("119,00"),
        )
        // Posts and finalizes in one call; the returned entry id is later used for the hash check
        // and the reversal.
        val entry = JournalService.postAndFinalize(db, company, date, date, "RE-1", lines, "local", now)
        val posted = balances()
        // The debit of 119,00 on 1400 equals the credits of 100,00 on 8400 and 19,00 on 1776, so
        // the entry sums to zero.
        assertEquals(eur("119,00"), posted["1400"])
        assertEquals(eur("-100,00"), posted["8400"])
        assertEquals(eur("-19,00"), posted["1776"])
        assertTrue(JournalService.verifyEntryHash(db, entry))

        // After the reversal, every balance is back at zero, the original entry's status is
        // REVERSED and the audit chain must still verify.
        JournalService.reverse(db, company, entry, "local", date, now, reason = "Fehlbuchung")

        assertTrue(balances().values.all { it.isZero })
        assertEquals("REVERSED", db.accountingQueries.selectJournalEntryById(entry).executeAsOne().status)
        assertEquals(ChainVerificationResult.Valid, AuditLog.verifyChain(db))
        // A reversed entry is no longer FINAL, so it cannot be reversed twice.
        assertFailsWith<IllegalStateException> { JournalService.reverse(db, company, entry, "local", date, now) }
    }

    @Test
    fun `a manual booking with a VAT line counts only once finalized`() {
        // Resolves the tax code that is valid on the booking date.
        val vst19 = TaxCodeRegistry.resolve(db, company, "VST19", date).id
        // Each line carries a debit and a credit: debits of 100,00 and 19,00 against a credit of
        // 119,00 balance.
        val draft = JournalService.createManualDraft(
            db, company, date, date, "Bürobedarf",
            listOf(
                JournalService.ManualLine(accountId("4930"), eur("100,00"), eur("0,00")),
                JournalService.ManualLine(accountId("1576"), eur("19,00"), eur("0,00"), taxCodeId = vst19),
                JournalService.ManualLine(accountId("1200"), eur("0,00"), eur("119,00")),
            ),
            now = now,
        )
        // The draft does not move any balance yet.
        assertTrue(balances().values.all { it.isZero })

        JournalService.finalize(db, draft, company, "local", now)

        assertEquals(eur("19,00"), balances()["1576"])
        assertEquals(eur("-119,00"), balances()["1200"])
        assertTrue(JournalService.verifyEntryHash(db, draft))
        // Finalizing the same entry a second time throws JournalStateException, unlike the
        // IllegalStateException of a second reversal.
        assertFailsWith<JournalStateException> { JournalService.finalize(db, draft, company, "local", now) }
    }

    @Test
    fun `an unbalanced booking is refused and nothing is written`() {
        // Debits of 100,00 against credits of 90,00 leave a gap of 10,00, so the draft is refused.
        assertFailsWith<UnbalancedEntryException> {
            JournalService.createManualDraft(
                db, company, date, date, "falsch",
                listOf(
                    JournalService.ManualLine(accountId("4930"), eur("100,00"), eur("0,00")),
                    JournalService.ManualLine(accountId("1200"), eur("0,00"), eur("90,00")),
                ),
                now = now,
            )
        }
        // A posting count of zero across all accounts shows that the refused draft left no lines
        // behind.
        assertEquals(0L, db.accountingQueries.selectAccountBalancesByCompany(company).executeAsList().sumOf { it.posting_count })
    }

    @Test
    fun `the journal list filters, totals, sorts and marks entries reviewed`() {
        val fee = JournalService.postAndFinalize(
            db, company, date, date, "Kontoführung", AccountingEngine.bankFee(eur("12,90")), "local", now,
        )
        val rent = JournalService.createManualDraft(
            db, company, date, date, "Miete",
            listOf(
                JournalService.ManualLine(accountId("4210"), eur("800,00"), eur("0,00")),
                JournalService.ManualLine(accountId("1200"), eur("0,00"), eur("800,00")),
            ),
            now = now,
        )
        val bank = JournalFilter(accountId = accountId("1200"))

        // Both the finalized fee and the rent draft touch account 1200, so the filter counts
        // drafts too.
        assertEquals(2L, JournalService.filteredCount(db, company, bank))
        // Totals cover whole matching entries, so debits and credits each reach 12,90 + 800,00 =
        // 812,90.
        assertEquals(eur("812,90") to eur("812,90"), JournalService.filteredTotals(db, company, bank))
        assertEquals(
            listOf(rent, fee),
            JournalService.sortedPage(db, company, bank, JournalSortKey.AMOUNT, ascending = false).map { it.id },
        )

        JournalService.markReviewed(db, company, listOf(fee), reviewed = true)

        // Only the fee was marked reviewed, so reviewedOnly leaves just that entry.
        assertEquals(listOf(fee), JournalService.filteredPage(db, company, bank.copy(reviewedOnly = true)).map { it.id })
    }

    @Test
    fun `both charts give every account role an account`() {
        // Each chart is seeded into its own company, and the loop passes only if resolveAccount
        // returns for every role without throwing.
        for (chart in ChartOfAccountsSeeder.Chart.entries) {
            val other = "c-${chart.code}"
            insertCompany(other)
            ChartOfAccountsSeeder.seed(db, other, chart)
            AccountRole.entries.forEach { role -> JournalService.resolveAccount(db, other, role) }
        }
        // For SKR03, account 8400 maps to exactly the UST19 tax code.
        assertEquals(setOf("UST19"), ChartOfAccountsSeeder.automaticTaxCodes("SKR03")["8400"])
    }

    @Test
    fun `an open item is settled in parts and rejects an overpayment`() {
        val item = OpenItemService.createFromSalesInvoice(db, company, "cust-1", "sd-1", eur("119,00"), date, now)

        // Paying 100,00 of 119,00 leaves 19,00 open, so the status becomes PARTIALLY_PAID.
        assertEquals("PARTIALLY_PAID", OpenItemService.settle(db, item, eur("100,00"), now).status)
        // 20,00 exceeds the 19,00 still open, so plain settle throws.
        assertFailsWith<SettlementException> { OpenItemService.settle(db, item, eur("20,00"), now) }
        // With CLAMP, the same 20,00 settles the remaining 19,00 and reports 1,00 as excess
        // instead of failing.
        val result = OpenItemService.settleWithResult(db, item, eur("20,00"), now, OverpaymentHandling.CLAMP)

        assertEquals("PAID", result.item.status)
        assertEquals(eur("1,00"), result.excess)
        val aging = OpenItemService.agingBuckets(db, company, OpenItemPartyType.CUSTOMER, LocalDate(2026, 12, 31))
        // Once the item is PAID, every aging bucket stays at zero.
        assertTrue(aging.buckets.values.all { it.isZero })
    }

    @Test
    fun `a supplier open item carries the supplier's name`() {
        // The supplier row is inserted with six bound parameters, indexed from 0.
        handle.driver.execute(
            null,
            "INSERT INTO supplier (id, company_id, supplier_number, name, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)",
            6,
        ) {
            bindString(0, "sup-1")
            bindString(1, company)
            bindString(2, "L-1")
            bindString(3, "Druckerei Meyer")
            // Instants are stored as their ISO text, the same form the company insert uses.
            bindString(4, now.toString())
            bindString(5, now.toString())
        }
        OpenItemService.createFromIncomingInvoice(db, company, "sup-1", "ii-1", eur("59,50"), date, now)

        val rows = OpenItemService.enrichedOpenItems(db, company, OpenItemPartyType.SUPPLIER, date)
        // The enriched row carries the supplier's name from the supplier table.
        assertEquals(listOf("Druckerei Meyer"), rows.map { it.partnerName })
    }
}
