package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.LocalDate

public class TaxQueries(
    driver: SqlDriver,
    private val journal_entryAdapter: Journal_entry.Adapter,
    private val bank_transactionAdapter: Bank_transaction.Adapter,
) : TransacterImpl(driver) {

    /** One tax period, looked up by company, period type, year and period number. */
    private inner class SelectTaxPeriodQuery<out T : Any>(
        public val company_id: String,
        public val period_type: String,
        public val year: Long,
        public val period_number: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listeners are keyed by table name, so the query re-runs after any write to tax_period,
         * not only to the matching row.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("tax_period", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("tax_period", listener = listener)
        }

        /**
         * The numeric identifier lets the driver cache the prepared statement, so it must stay
         * unique to this SQL text.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                -311400425,
                "SELECT tax_period.id, tax_period.company_id, tax_period.period_type, tax_period.year, tax_period.period_number, tax_period.status, tax_period.status_changed_at FROM tax_period WHERE company_id = ? AND period_type = ? AND year = ? AND period_number = ?",
                mapper,
                4,
            ) {
                // The bind order must follow the order of the ? placeholders, and the parameter
                // count passed above must equal the number of binds.
                var parameterIndex = 0
                bindString(parameterIndex++, company_id)
                bindString(parameterIndex++, period_type)
                bindLong(parameterIndex++, year)
                bindLong(parameterIndex++, period_number)
            }

        override fun toString(): String = "tax.sq:selectTaxPeriod"
    }

    private inner class SelectTaxPeriodsByCompanyQuery<out T : Any>(
        public val company_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("tax_period", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("tax_period", listener = listener)
        }

        /**
         * Newest periods come first: a higher year wins, then a higher period_number within that
         * year.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                -695537590,
                "SELECT tax_period.id, tax_period.company_id, tax_period.period_type, tax_period.year, tax_period.period_number, tax_period.status, tax_period.status_changed_at FROM tax_period WHERE company_id = ? ORDER BY year DESC, period_number DESC",
                mapper,
                1,
            ) {
                var parameterIndex = 0
                bindString(parameterIndex++, company_id)
            }

        override fun toString(): String = "tax.sq:selectTaxPeriodsByCompany"
    }

    private inner class SelectTaxPeriodsByYearQuery<out T : Any>(
        public val company_id: String,
        public val year: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("tax_period", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("tax_period", listener = listener)
        }

        /**
         * Without an ORDER BY the row order is unspecified, and callers must sort if they need an
         * order.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                518336400,
                "SELECT tax_period.id, tax_period.company_id, tax_period.period_type, tax_period.year, tax_period.period_number, tax_period.status, tax_period.status_changed_at FROM tax_period WHERE company_id = ? AND year = ?",
                mapper,
                2,
            ) {
                var parameterIndex = 0
                bindString(parameterIndex++, company_id)
                bindLong(parameterIndex++, year)
            }

        override fun toString(): String = "tax.sq:selectTaxPeriodsByYear"
    }

    /** Report snapshots of a company and report type, newest first. */
    private inner class SelectReportSnapshotsByCompanyQuery<out T : Any>(
        public val company_id: String,
        public val report_type: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("report_snapshot", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("report_snapshot", listener = listener)
        }

        /**
         * Snapshots with equal generated_at have no tiebreak here, so their relative order is
         * unspecified.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                939480032,
                "SELECT report_snapshot.id, report_snapshot.company_id, report_snapshot.report_type, report_snapshot.period_id, report_snapshot.generated_at, report_snapshot.data_json, report_snapshot.hash FROM report_snapshot WHERE company_id = ? AND report_type = ? ORDER BY generated_at DESC",
                mapper,
                2,
            ) {
                var parameterIndex = 0
                bindString(parameterIndex++, company_id)
                bindString(parameterIndex++, report_type)
            }

        override fun toString(): String = "tax.sq:selectReportSnapshotsByCompany"
    }

    private inner class SelectLatestSnapshotForPeriodQuery<out T : Any>(
        public val company_id: String,
        public val report_type: String,
        public val period_id: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("report_snapshot", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("report_snapshot", listener = listener)
        }

        // The SQL text depends on whether period_id is null, so the statement is not cached.
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                null,
                "SELECT report_snapshot.id, report_snapshot.company_id, report_snapshot.report_type, report_snapshot.period_id, report_snapshot.generated_at, report_snapshot.data_json, report_snapshot.hash FROM report_snapshot WHERE company_id = ? AND report_type = ? AND period_id " +
                    (if (period_id == null) "IS" else "=") + " ? ORDER BY generated_at DESC, id DESC LIMIT 1",
                mapper,
                3,
            ) {
                var parameterIndex = 0
                bindString(parameterIndex++, company_id)
                bindString(parameterIndex++, report_type)
                // A null period_id is bound here, and with "IS ?" it matches rows whose period_id
                // is NULL; "= NULL" would never be true, so those rows would never match.
                bindString(parameterIndex++, period_id)
            }

        override fun toString(): String = "tax.sq:selectLatestSnapshotForPeriod"
    }

    /**
     * All non-draft booked lines with a tax code in a date range, together with the
     * receivable debit and the sales document of their journal entry.
     */
    private inner class SelectVatLinesQuery<out T : Any>(
        public val companyId: String,
        public val from: LocalDate,
        public val to: LocalDate,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            // A write to any of these four tables invalidates the result, because the line, its
            // entry, account and tax code all feed the selected columns.
            driver.addListener("journal_entry_line", "journal_entry", "account", "tax_code", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("journal_entry_line", "journal_entry", "account", "tax_code", listener = listener)
        }

        /**
         * Both subqueries are correlated on the entry, so every tax line of one journal entry
         * carries the same receivable_debit_cents and sales_document_id. SUM over no matching rows
         * gives NULL, so entries without a customer receivable yield null rather than 0. MIN
         * returns one document id when several receivable lines exist, and only lines with a
         * positive debit count toward it.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                -1768771285,
                "SELECT\n    jel.id AS line_id, jel.position,\n    je.id AS entry_id, je.booking_date, je.description, je.reference, je.source_entity_type, je.source_entity_id, je.reverses_entry_id,\n    a.number AS account_number, a.name AS account_name, a.account_type, a.euer_category,\n    a.role AS account_role, jel.partner_type, jel.debit, jel.credit,\n    tc.code AS tax_code, tc.kind AS tax_kind, tc.ustva_kz_base, tc.ustva_kz_tax,\n    (SELECT CAST(SUM(r.debit) AS INTEGER) FROM journal_entry_line r JOIN account ra ON ra.id = r.account_id\n        WHERE r.journal_entry_id = je.id AND ra.role = 'RECEIVABLES' AND r.partner_type = 'CUSTOMER'\n          AND r.document_reference_type = 'SALES_DOCUMENT') AS receivable_debit_cents,\n    (SELECT MIN(r.document_reference_id) FROM journal_entry_line r JOIN account ra ON ra.id = r.account_id\n        WHERE r.journal_entry_id = je.id AND ra.role = 'RECEIVABLES' AND r.partner_type = 'CUSTOMER'\n          AND r.document_reference_type = 'SALES_DOCUMENT' AND r.debit > 0) AS sales_document_id\nFROM journal_entry_line jel\nJOIN journal_entry je ON je.id = jel.journal_entry_id\nJOIN account a ON a.id = jel.account_id\nJOIN tax_code tc ON tc.id = jel.tax_code_id\nWHERE je.company_id = ? AND je.status != 'DRAFT' AND je.booking_date >= ? AND je.booking_date <= ?\nORDER BY je.booking_date, je.id, jel.position",
                mapper,
                3,
            ) {
                var parameterIndex = 0
                bindString(parameterIndex++, companyId)
                // The range is compared on the encoded text and is inclusive at both ends. It
                // follows calendar order only if the adapter's encoding sorts the same way as the
                // dates, and the same adapter that writes booking_date must be used here.
                bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
                bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
            }

        override fun toString(): String = "tax.sq:selectVatLines"
    }

    /** Open bank flows (UNMATCHED or PARTIALLY_MATCHED) of a company within a booking date range. */
    private inner class CountUnmatchedBankTransactionsQuery<out T : Any>(
        public val companyId: String,
        public val from: LocalDate,
        public val to: LocalDate,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * bank_account is watched as well because its company_id is part of the filter.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("bank_transaction", "bank_account", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("bank_transaction", "bank_account", listener = listener)
        }

        /**
         * company_id lives on bank_account, so the join is what limits the count to one company. A
         * count of 0 means no UNMATCHED or PARTIALLY_MATCHED flows fall in the range.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                -377640282,
                "SELECT COUNT(*) FROM bank_transaction bt\nJOIN bank_account ba ON ba.id = bt.bank_account_id\nWHERE ba.company_id = ? AND bt.status IN ('UNMATCHED', 'PARTIALLY_MATCHED')\n  AND bt.booking_date >= ? AND bt.booking_date <= ?",
                mapper,
                3,
            ) {
                var parameterIndex = 0
                bindString(parameterIndex++, companyId)
                // The same inclusive, text-compared range rule applies, using the bank_transaction
                // adapter so the bound matches how its booking_date is stored.
                bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(from))
                bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(to))
            }

        override fun toString(): String = "tax.sq:countUnmatchedBankTransactions"
    }
}
