/*
 * Exercises the generated BankingQueries on an in-memory SQLite database built from hand-written
 * DDL for the banking tables. One scenario follows bank transactions from insertion to matching. A
 * per-account fingerprint turns a re-imported row into a no-op, and open rows are listed through
 * the keyset-paged query. Allocating one row to a sales document and marking it MATCHED takes it
 * out of the open list and the open count. The company balance then combines the account's opening
 * balance with every stored transaction amount, matched or not.
 */
package de.jalletix.data

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import de.jalletix.core.money.Money
import de.jalletix.data.adapter.DecimalAdapter
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.adapter.LocalDateAdapter
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.adapter.VatRateAdapter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

class BankingQueriesTest {

    // The banking tables as JalleTixDatabaseImpl.Schema creates them (that file is not in the build yet).
    private val tables = listOf(
        """CREATE TABLE bank_account (id TEXT NOT NULL PRIMARY KEY, company_id TEXT NOT NULL, name TEXT NOT NULL,
            bank_name TEXT, iban TEXT, bic TEXT, currency TEXT NOT NULL DEFAULT 'EUR',
            opening_balance_cents INTEGER NOT NULL DEFAULT 0, opening_balance_date TEXT NOT NULL,
            ledger_account_id TEXT, active INTEGER NOT NULL DEFAULT 1, created_at TEXT NOT NULL)""",
        """CREATE TABLE bank_import (id TEXT NOT NULL PRIMARY KEY, bank_account_id TEXT NOT NULL REFERENCES bank_account(id),
            source_format TEXT NOT NULL, file_name TEXT NOT NULL, imported_at TEXT NOT NULL, template_id TEXT,
            row_count INTEGER NOT NULL DEFAULT 0, imported_count INTEGER NOT NULL DEFAULT 0,
            duplicate_count INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL DEFAULT 'IMPORTED', document_id TEXT,
            undone_at TEXT, first_booking_date TEXT, last_booking_date TEXT)""",
        """CREATE TABLE bank_transaction (id TEXT NOT NULL PRIMARY KEY, bank_account_id TEXT NOT NULL REFERENCES bank_account(id),
            bank_import_id TEXT REFERENCES bank_import(id), booking_date TEXT NOT NULL, value_date TEXT,
            amount_cents INTEGER NOT NULL, currency TEXT NOT NULL DEFAULT 'EUR', counterparty_name TEXT,
            counterparty_iban TEXT, reference TEXT, end_to_end_reference TEXT, external_transaction_id TEXT,
            fingerprint TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'UNMATCHED', created_at TEXT NOT NULL,
            UNIQUE(bank_account_id, fingerprint))""",
        """CREATE TABLE reconciliation_allocation (id TEXT NOT NULL PRIMARY KEY,
            bank_transaction_id TEXT NOT NULL REFERENCES bank_transaction(id) ON DELETE CASCADE,
            target_type TEXT NOT NULL, target_id TEXT, amount_cents INTEGER NOT NULL, journal_entry_id TEXT,
            link_only INTEGER NOT NULL DEFAULT 0, reversed_at TEXT, reversal_entry_id TEXT, note TEXT,
            created_at TEXT NOT NULL)""",
        """CREATE TABLE payment (id TEXT NOT NULL PRIMARY KEY, company_id TEXT NOT NULL, sales_document_id TEXT,
            incoming_invoice_id TEXT, expense_id TEXT, bank_transaction_id TEXT REFERENCES bank_transaction(id),
            amount_cents INTEGER NOT NULL, direction TEXT NOT NULL, method TEXT NOT NULL DEFAULT 'MANUAL',
            journal_entry_id TEXT, note TEXT, paid_at TEXT NOT NULL, created_at TEXT NOT NULL, reversed_at TEXT)""",
    )

    /**
     * Short aliases keep the long positional Adapter lists readable; each Adapter call must still
     * receive its arguments in the order its constructor expects.
     */
    private val m = MoneyCentsAdapter
    private val d = LocalDateAdapter
    private val i = InstantAdapter

    /**
     * Builds a fresh database on each call, so every test that calls it starts from empty tables.
     */
    private fun queries(): BankingQueries {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        tables.forEach { driver.execute(null, it, 0) }
        return BankingQueries(
            driver,
            Bank_account.Adapter(m, d, i),
            Bank_transaction.Adapter(d, d, m, i),
            Bank_import_template.Adapter(i),
            Bank_import.Adapter(i, i, d, d),
            Reconciliation_allocation.Adapter(m, i, i),
            Payment.Adapter(m, d, i, i),
            Payment_allocation.Adapter(m, i),
            Incoming_invoice.Adapter(d, d, m, m, m, i, i),
            Expense.Adapter(d, m, m, m, VatRateAdapter, i, i),
            Receipt.Adapter(d, m, m, m, i, i),
            Sales_document.Adapter(d, d, d, d, d, m, m, m, m, m, m, m, DecimalAdapter, m, i, i, i, i),
            Open_item.Adapter(m, m, d, i, i),
        )
    }

    @Test
    fun `imported transactions skip duplicates, list as open and leave the list once matched`() {
        val q = queries()
        val now = Instant.parse("2026-10-01T08:00:00Z")
        val sep = LocalDate(2026, 9, 24)
        q.insertBankAccount("acc", "co", "Geschäftskonto", null, "DE89370400440532013000", null, "EUR",
            Money.parseGerman("1000,00"), LocalDate(2026, 1, 1), null, true, now)
        // The import counts (3 rows, 2 imported, 1 duplicate) are stored exactly as passed;
        // nothing here derives them from the transactions.
        q.insertBankImport("imp", "acc", "CSV", "auszug.csv", now, null, 3, 2, 1, "IMPORTED", null, null, sep, sep)
        // Every transaction shares the account, import, booking date and reference; only the id,
        // amount, fingerprint and counterparty vary. value is the number of rows inserted.
        fun insert(id: String, amount: String, fingerprint: String, name: String) = q.insertBankTransaction(
            id, "acc", "imp", sep, null, Money.parseGerman(amount), "EUR", name, null, "RE-2026-0042", null, null,
            fingerprint, "UNMATCHED", now,
        ).value

        assertEquals(1L, insert("t1", "119,00", "fp1", "Kunde GmbH"))
        assertEquals(1L, insert("t2", "-45,50", "fp2", "Telekom"))
        // Re-importing the same row is a no-op: the fingerprint is already on the account.
        assertEquals(0L, insert("t3", "119,00", "fp1", "Kunde GmbH"))
        // Only fingerprints already stored for the account come back; fp9 is unknown and left out.
        assertEquals(listOf("fp1"), q.selectExistingFingerprints("acc", listOf("fp1", "fp9")).executeAsList())

        // Each null argument turns its filter off, and openOnly = 1 keeps only open transactions.
        // The cursor starts beyond any real date with an empty id, so the page begins at the
        // newest row.
        fun openPage() = q.selectBankTransactionsPage(
            companyId = "co", accountId = null, status = null, openOnly = 1L, openOrSince = null, fromDate = null,
            toDate = null, minCents = null, maxCents = null, text = null, cursorDate = LocalDate(9999, 12, 31),
            cursorDate2 = null, cursorId = "", lim = 100L,
        ).executeAsList().map { it.id }
        // Same booking date: the keyset order falls back to the id, descending.
        assertEquals(listOf("t2", "t1"), openPage())
        // The open count agrees with the page: two unmatched transactions.
        assertEquals(2L, q.countOpenBankTransactionsByCompany("co").executeAsOne())

        // Allocates the full 119,00 of t1 to a sales document with link_only false, and the
        // booked-allocation count below then includes it.
        q.insertReconciliationAllocation("a1", "t1", "SALES_DOCUMENT", "inv", Money.parseGerman("119,00"), null,
            false, null, now)
        // The open list, the counts and the balance below are all checked after both the
        // allocation and this status update.
        q.updateBankTransactionStatus("MATCHED", "t1")

        assertEquals(listOf("t2"), openPage())
        // 11900 is the 119,00 allocation in cents, as stored by MoneyCentsAdapter.
        assertEquals(11900L, q.selectAllocationsSumByTransaction("t1").executeAsOne())
        // The count is per import and is reached through t1, which belongs to imp.
        assertEquals(1L, q.countBookedAllocationsOfImport("imp").executeAsOne())
        val balance = q.selectBankBalancesByCompany("co").executeAsOne()
        // Opening 1000,00 + 119,00 - 45,50 gives 100000 + 11900 - 4550 = 107350 cents. The
        // duplicate t3 was never stored, and t1 still counts after it was matched.
        assertEquals(100000L + 11900L - 4550L, balance.balance_cents)
        // Only t2 is still open.
        assertEquals(1L, balance.open_count)
    }
}
