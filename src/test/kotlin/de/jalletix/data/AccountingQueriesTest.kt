/*
 * Runs the generated AccountingQueries against an in-memory SQLite database built from
 * hand-written DDL for the three ledger tables. A draft entry with one debit line and one credit
 * line is inserted and then finalized. The test checks three things: account balances count only
 * FINAL entries, finalizing notifies listeners of the balance query once, and the status changes
 * only from DRAFT. Money goes through MoneyCentsAdapter, so 29,40 is stored and summed as 2940
 * cents.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import de.jalletix.core.money.Money
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.adapter.LocalDateAdapter
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.adapter.VatRateAdapter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

class AccountingQueriesTest {

    // The account, journal_entry and journal_entry_line tables as the database schema creates them.
    private val schema = listOf(
        """CREATE TABLE account (id TEXT NOT NULL PRIMARY KEY, company_id TEXT NOT NULL, chart_of_accounts_id TEXT NOT NULL,
            number TEXT NOT NULL, name TEXT NOT NULL, account_class TEXT,
            account_type TEXT NOT NULL CHECK (account_type IN ('ASSET', 'LIABILITY', 'EQUITY', 'REVENUE', 'EXPENSE')),
            euer_category TEXT, role TEXT, active INTEGER NOT NULL DEFAULT 1, is_system INTEGER NOT NULL DEFAULT 0,
            created_at TEXT NOT NULL, custom_label TEXT, UNIQUE(company_id, number))""",
        """CREATE TABLE journal_entry (id TEXT NOT NULL PRIMARY KEY, company_id TEXT NOT NULL, booking_date TEXT NOT NULL,
            document_date TEXT NOT NULL, description TEXT NOT NULL, reference TEXT, source_entity_type TEXT, source_entity_id TEXT,
            status TEXT NOT NULL DEFAULT 'DRAFT' CHECK (status IN ('DRAFT', 'FINAL', 'REVERSED')),
            currency TEXT NOT NULL DEFAULT 'EUR' CHECK (length(currency) = 3), reverses_entry_id TEXT UNIQUE REFERENCES journal_entry(id),
            created_at TEXT NOT NULL, finalized_at TEXT, hash TEXT, reviewed INTEGER NOT NULL DEFAULT 0)""",
        """CREATE TABLE journal_entry_line (id TEXT NOT NULL PRIMARY KEY,
            journal_entry_id TEXT NOT NULL REFERENCES journal_entry(id) ON DELETE CASCADE, position INTEGER NOT NULL,
            account_id TEXT NOT NULL REFERENCES account(id), counter_account_id TEXT REFERENCES account(id),
            debit INTEGER NOT NULL DEFAULT 0 CHECK (debit >= 0), credit INTEGER NOT NULL DEFAULT 0 CHECK (credit >= 0),
            tax_code_id TEXT, partner_type TEXT, partner_id TEXT, document_reference_type TEXT, document_reference_id TEXT,
            CHECK ((debit = 0) <> (credit = 0)), UNIQUE (journal_entry_id, position))""",
    )

    /**
     * Each test instance gets a fresh in-memory database. The tables are created here, before the
     * queries object below uses the driver.
     */
    private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { d ->
        schema.forEach { d.execute(null, it, 0) }
    }

    /**
     * The Adapter arguments are positional and must fit each generated Adapter's constructor in
     * order and count. Tables that are not created here still need adapters, because the
     * AccountingQueries constructor asks for them.
     */
    private val queries = AccountingQueries(
        driver,
        Account.Adapter(InstantAdapter),
        Tax_code.Adapter(VatRateAdapter, LocalDateAdapter, LocalDateAdapter),
        Journal_entry.Adapter(LocalDateAdapter, LocalDateAdapter, InstantAdapter, InstantAdapter),
        Journal_entry_line.Adapter(MoneyCentsAdapter, MoneyCentsAdapter),
        Open_item.Adapter(MoneyCentsAdapter, MoneyCentsAdapter, LocalDateAdapter, InstantAdapter, InstantAdapter),
        Sales_document.Adapter(
            LocalDateAdapter, LocalDateAdapter, LocalDateAdapter, LocalDateAdapter, LocalDateAdapter,
            MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter,
            MoneyCentsAdapter, MoneyCentsAdapter, de.jalletix.data.adapter.DecimalAdapter, MoneyCentsAdapter,
            InstantAdapter, InstantAdapter, InstantAdapter, InstantAdapter,
        ),
    )

    @Test
    fun `a finalized entry moves the balances of its accounts, a draft does not`() {
        val now = Instant.parse("2026-09-28T10:00:00Z")
        val date = LocalDate(2026, 9, 28)
        val amount = Money.parseGerman("29,40")
        // Both accounts belong to company c1, and their numbers 1200 and 4930 set the order of the
        // balance rows.
        queries.insertAccount("bank", "c1", "skr03", "1200", "Bank", "1", "ASSET", null, "BANK", true, true, now)
        queries.insertAccount("supplies", "c1", "skr03", "4930", "Bürobedarf", "4", "EXPENSE", null, null, true, true, now)
        queries.insertJournalEntry(
            id = "e1", companyId = "c1", bookingDate = date, documentDate = date, description = "Papier",
            reference = "KA-0927", sourceEntityType = null, sourceEntityId = null, status = "DRAFT", currency = "EUR",
            reversesEntryId = null, createdAt = now, finalizedAt = null, hash = null,
        )
        // Builds a two-line booking in which supplies is debited and bank credited with the same
        // amount. The empty side of each line gets Money.zero(), because the CHECK requires
        // exactly one of debit and credit to be non-zero. Positions start at 1.
        listOf("supplies" to (amount to Money.zero()), "bank" to (Money.zero() to amount)).forEachIndexed { i, (account, side) ->
            queries.insertJournalEntryLine(
                id = "l$i", entryId = "e1", position = i + 1L, accountId = account, counterAccountId = null,
                debit = side.first, credit = side.second, taxCodeId = null, partnerType = null, partnerId = null,
                documentReferenceType = null, documentReferenceId = null,
            )
        }
        // The Query object is kept so that a listener can be attached and the same query run again
        // after finalizing.
        val balances = queries.selectAccountBalancesByCompany("c1")
        var notified = 0
        balances.addListener(object : Query.Listener {
            override fun queryResultsChanged() { notified++ }
        })

        // While the entry is DRAFT, both accounts are listed with zero balance and zero postings.
        // The accounts still appear; only the draft lines are left out of the sums.
        assertEquals(listOf(0L to 0L, 0L to 0L), balances.executeAsList().map { it.balance_cents to it.posting_count })
        // Entry totals ignore status: debit 2940 and credit 2940 over 2 lines, so the entry is
        // balanced before it is finalized.
        assertEquals(SelectEntryTotalsCents(2940L, 2940L, 2L), queries.selectEntryTotalsCents("e1").executeAsOne())
        assertEquals(listOf(amount, Money.zero()), queries.selectLinesByEntry("e1").executeAsList().map { it.debit })

        // value is the number of rows updated. Afterwards balance_cents is debit minus credit for
        // each account, so the credited bank shows -2940 and the debited expense +2940.
        assertEquals(1L, queries.finalizeJournalEntry(finalizedAt = now, hash = "h", id = "e1").value)
        // Finalizing triggers exactly one notification to the balance query's listener.
        assertEquals(1, notified)
        // Ordered by number: 1200 Bank is credited, 4930 Bürobedarf is debited.
        assertEquals(listOf(-2940L to 1L, 2940L to 1L), balances.executeAsList().map { it.balance_cents to it.posting_count })
        assertEquals("FINAL", queries.selectJournalEntryById("e1").executeAsOne().status)
        // A second finalize finds no DRAFT and changes nothing.
        assertEquals(0L, queries.finalizeJournalEntry(finalizedAt = now, hash = "h", id = "e1").value)
    }
}
