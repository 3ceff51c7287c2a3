package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.LocalDate

// Inner query classes that run the tax-related lookups (DATEV documents, draft invoices,
// recurring templates, e-invoice errors and the last bank import).
public class TaxQueries(
  driver: SqlDriver,
  private val recurring_templateAdapter: Recurring_template.Adapter,
) : TransacterImpl(driver) {
  /**
   * Returns at most one document, the lowest id linked to the journal entry or to its source
   * record. Each UNION branch only yields rows when sourceType names its own table.
   */
  private inner class SelectDatevDocumentForEntryQuery<out T : Any>(
    public val companyId: String,
    public val entryId: String,
    public val sourceType: String,
    public val sourceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      // All four tables feed the subquery, so a change to any of them must re-run the query.
      driver.addListener("document", "document_link", "incoming_invoice", "expense",
          listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("document", "document_link", "incoming_invoice", "expense",
          listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2055577513,
        """
        |SELECT d.id, d.original_filename, d.storage_path, d.mime_type
        |FROM document d
        |WHERE d.company_id = ? AND d.id IN (
        |    SELECT dl.document_id FROM document_link dl
        |    WHERE (dl.entity_type = 'JOURNAL_ENTRY' AND dl.entity_id = ?)
        |       OR (dl.entity_type = ? AND dl.entity_id = ?)
        |    UNION
        |    SELECT ii.document_id FROM incoming_invoice ii WHERE ? = 'INCOMING_INVOICE' AND ii.id = ? AND ii.document_id IS NOT NULL
        |    UNION
        |    SELECT e.document_id FROM expense e WHERE ? = 'EXPENSE' AND e.id = ? AND e.document_id IS NOT NULL
        |)
        |ORDER BY d.id
        |LIMIT 1
        """.trimMargin(), mapper, 8) {
      // The SQL has eight placeholders, bound in order: companyId, entryId, then sourceType and
      // sourceId three times. They fill the link branch, the incoming-invoice branch and the
      // expense branch. Adding a placeholder means shifting every later bind.
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, entryId)
      bindString(parameterIndex++, sourceType)
      bindString(parameterIndex++, sourceId)
      bindString(parameterIndex++, sourceType)
      bindString(parameterIndex++, sourceId)
      bindString(parameterIndex++, sourceType)
      bindString(parameterIndex++, sourceId)
    }

    public override fun toString(): String = "tax.sq:selectDatevDocumentForEntry"
  }

  private inner class SelectFirstDraftInvoiceQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("sales_document", "customer", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sales_document", "customer", listener = listener)
    }

    /**
     * The customer name falls back from an empty company_name to a trimmed "first last". With
     * first_name NULL and last_name "Muster", it gives "Muster". A draft with no customer row
     * still matches through the LEFT JOIN, with an empty name.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1870065433,
        """
        |SELECT sd.id, sd.number, sd.issue_date,
        |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name
        |FROM sales_document sd LEFT JOIN customer c ON c.id = sd.customer_id
        |WHERE sd.company_id = ? AND sd.status = 'DRAFT' AND sd.doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG', 'GUTSCHRIFT')
        |ORDER BY sd.issue_date DESC, sd.id
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
    }

    public override fun toString(): String = "tax.sq:selectFirstDraftInvoice"
  }

  private inner class SelectFirstRecurringDueQuery<out T : Any>(
    public val companyId: String,
    public val asOf: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("recurring_template", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("recurring_template", listener = listener)
    }

    /**
     * Ordering by id after next_run_date keeps the result stable when several templates fall due
     * on the same day.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1520931726,
        """
        |SELECT name, next_run_date FROM recurring_template
        |WHERE company_id = ? AND active = 1 AND next_run_date <= ?
        |ORDER BY next_run_date, id
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      // asOf is encoded with the same adapter as the stored column. This keeps the text comparison
      // `next_run_date <= ?` aligned with the stored format.
      bindString(parameterIndex++,
          recurring_templateAdapter.next_run_dateAdapter.encode(asOf))
    }

    public override fun toString(): String = "tax.sq:selectFirstRecurringDue"
  }

  private inner class SelectFirstEinvoiceWithErrorQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("incoming_invoice", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("incoming_invoice", listener = listener)
    }

    /**
     * The error check is a plain text match on the stored JSON. It only finds reports serialized
     * exactly as "severity":"ERROR", with no spaces.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1706310433,
        """
        |SELECT id, invoice_number, invoice_date FROM incoming_invoice
        |WHERE company_id = ? AND source = 'EINVOICE' AND payment_status != 'CANCELLED'
        |  AND validation_report_json LIKE '%"severity":"ERROR"%'
        |ORDER BY invoice_date DESC, id
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
    }

    public override fun toString(): String = "tax.sq:selectFirstEinvoiceWithError"
  }

  private inner class SelectLastBankImportQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * bank_account is watched too, because the company filter comes only through the join.
     */
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("bank_import", "bank_account", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("bank_import", "bank_account", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(535529548,
        """
        |SELECT bi.file_name, bi.source_format, bi.imported_at
        |FROM bank_import bi JOIN bank_account ba ON ba.id = bi.bank_account_id
        |WHERE ba.company_id = ?
        |ORDER BY bi.imported_at DESC
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
    }

    public override fun toString(): String = "tax.sq:selectLastBankImport"
  }

}
