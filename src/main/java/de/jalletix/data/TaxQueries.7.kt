package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.LocalDate

/**
 * SQLDelight query holder for tax data: counts and selections of tax-related rows for a company.
 */
class TaxQueries internal constructor(
  driver: SqlDriver,
  private val journal_entryAdapter: Journal_entry.Adapter,
  private val receiptAdapter: Receipt.Adapter,
) : TransacterImpl(driver) {
  /**
   * Sales VAT check: booked, non-reversing entries of sales documents (invoices, partial and final
   * invoices, credit notes) in the period that have a revenue line, with the document's tax total
   * and the VAT actually booked on UMSATZSTEUER accounts.
   */
  private inner class SelectSalesVatCheckQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Register every table the SQL reads, including those only used in the subqueries, so
      // observers also refresh when lines or account categories change.
      driver.addListener("journal_entry", "sales_document", "journal_entry_line", "account",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry", "sales_document", "journal_entry_line", "account",
          listener = listener)
    }

    /**
     * booked_vat_cents is credit minus debit on UMSATZSTEUER lines of this entry. For example,
     * credit 1900 and debit 0 gives 1900, while debit 1900 alone gives -1900. With no such lines,
     * SUM is NULL and COALESCE yields 0. Only entries with at least one REVENUE line are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1344358954,
            """
            |SELECT je.id AS entry_id, je.booking_date, sd.id AS sales_document_id, sd.number AS document_number, sd.doc_type, sd.tax_total_cents,
            |    CAST(COALESCE((SELECT SUM(l.credit) - SUM(l.debit) FROM journal_entry_line l JOIN account a ON a.id = l.account_id
            |                   WHERE l.journal_entry_id = je.id AND a.euer_category = 'UMSATZSTEUER'), 0) AS INTEGER) AS booked_vat_cents
            |FROM journal_entry je
            |JOIN sales_document sd ON je.source_entity_type = 'SALES_DOCUMENT' AND sd.id = je.source_entity_id
            |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.reverses_entry_id IS NULL
            |  AND je.booking_date >= ? AND je.booking_date <= ?
            |  AND sd.doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG', 'GUTSCHRIFT')
            |  AND EXISTS (SELECT 1 FROM journal_entry_line l JOIN account a ON a.id = l.account_id
            |              WHERE l.journal_entry_id = je.id AND a.account_type = 'REVENUE')
            |ORDER BY je.booking_date, je.id
            """.trimMargin(), mapper, 3) {
      // Bind order must match the placeholders: company, then the start of the period, then its
      // end.
      var _argIndex = 0
      bindString(_argIndex++, companyId)
      // Dates are encoded with the booking_date adapter so the bound value has the same form as
      // the stored column it is compared with.
      bindString(_argIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(_argIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    override fun toString(): String = "tax.sq:selectSalesVatCheck"
  }

  /**
   * Non-draft entries in the period with at least one line without a tax code on a revenue account
   * or on a VAT account (UMSATZSTEUER/VORSTEUER with a VAT_ role, except the prepayment and import
   * VAT roles). At most 200 rows.
   */
  private inner class SelectEntriesMissingTaxCodeQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * These are the three tables the query reads; keep this list in sync with the SQL.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("journal_entry", "journal_entry_line", "account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", "account", listener =
          listener)
    }

    /**
     * LIMIT applies after ordering, so the earliest 200 entries come back. The number of rows is
     * therefore not a total count. A NULL role never matches the VAT_ prefix test, so such
     * accounts only count through REVENUE.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-449570067,
            """
            |SELECT je.id AS entry_id, je.booking_date, je.description, je.reference
            |FROM journal_entry je
            |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.booking_date >= ? AND je.booking_date <= ?
            |  AND EXISTS (SELECT 1 FROM journal_entry_line jel JOIN account a ON a.id = jel.account_id
            |              WHERE jel.journal_entry_id = je.id AND jel.tax_code_id IS NULL
            |                AND (a.account_type = 'REVENUE'
            |                     OR (a.euer_category IN ('UMSATZSTEUER', 'VORSTEUER') AND substr(a.role, 1, 4) = 'VAT_'
            |                         AND a.role NOT IN ('VAT_PREPAYMENT', 'VAT_SPECIAL_PREPAYMENT', 'VAT_INPUT_EUST'))))
            |ORDER BY je.booking_date, je.id
            |LIMIT 200
            """.trimMargin(), mapper, 3) {
      var _argIndex = 0
      bindString(_argIndex++, companyId)
      bindString(_argIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(_argIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    override fun toString(): String = "tax.sq:selectEntriesMissingTaxCode"
  }

  /** Bank transactions of the company that are unmatched or only partially matched. */
  private inner class CountAllUnmatchedBankTransactionsQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", "bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", "bank_account", listener = listener)
    }

    /**
     * The join drops transactions whose bank account row is missing, because company ownership is
     * only known through bank_account.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-795_272_463,
            """
            |SELECT COUNT(*) FROM bank_transaction bt
            |JOIN bank_account ba ON ba.id = bt.bank_account_id
            |WHERE ba.company_id = ? AND bt.status IN ('UNMATCHED', 'PARTIALLY_MATCHED')
            """.trimMargin(), mapper, 1) {
      var _argIndex = 0
      bindString(_argIndex++, companyId)
    }

    override fun toString(): String = "tax.sq:countAllUnmatchedBankTransactions"
  }

  /**
   * Receipts in the period that are not yet booked (status other than GEBUCHT); receipts without
   * a date guess always count.
   */

  private inner class CountUnbookedReceiptsQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate?,
    public val to: LocalDate?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("receipt", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("receipt", listener = listener)
    }

    /**
     * from and to may be null and are then bound as SQL NULL. Comparisons with NULL are never
     * true, so only receipts without date_guess are counted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = -1_323_349_038, sql = """
            |SELECT COUNT(*) FROM receipt WHERE company_id = ? AND status != 'GEBUCHT'
            |  AND (date_guess IS NULL OR (date_guess >= ? AND date_guess <= ?))
            """.trimMargin(), mapper = mapper, parameters = 3
    ) {
      // Fixed indices 0 to 2 must stay aligned with the three placeholders and with parameters =
      // 3.
      bindString(0, companyId)
      // The receipt date_guess adapter is used here, not the journal one, because the comparison
      // is against receipt.date_guess.
      bindString(1, from?.let { receiptAdapter.date_guessAdapter.encode(it) })
      bindString(2, to?.let { receiptAdapter.date_guessAdapter.encode(it) })
    }

    override fun toString(): String = "tax.sq:countUnbookedReceipts"
  }

  /** All unbooked receipts of the company, regardless of their date. */

  private inner class CountAllUnbookedReceiptsQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("receipt",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("receipt",
          listener = listener)
    }

    /**
     * The count includes receipts with no date_guess, matching the undated case of the period
     * query.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_706_380_071,
        """SELECT COUNT(*) FROM receipt WHERE company_id = ? AND status != 'GEBUCHT'""",
        mapper, 1) {
      var _argIndex = 0
      bindString(_argIndex++, companyId)
    }

    override fun toString(): String = "tax.sq:countAllUnbookedReceipts"
  }

  /** Unbooked receipts flagged for review. */

  private inner class CountLowConfidenceReceiptsQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("receipt",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("receipt",
          listener = listener)
    }

    /**
     * Booked receipts are excluded even when still flagged, so this count never exceeds the
     * all-unbooked count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(370_641_859,
        """SELECT COUNT(*) FROM receipt WHERE company_id = ? AND status != 'GEBUCHT' AND needs_review = 1""",
        mapper, 1) {
      var _argIndex = 0
      bindString(_argIndex++, companyId)
    }

    override fun toString(): String = "tax.sq:countLowConfidenceReceipts"
  }
}
