/*
 * Builds the journal-line reads for tax reporting on top of a SqlDriver and returns them as
 * SQLDelight Query objects. Each public method wraps a private inner query class together with a
 * lambda that turns one cursor row into a row type. When the query runs, that class binds the
 * company id and date or id parameters and sends the SQL through the driver. The class also
 * registers listeners on every table the SQL reads, so that writes to those tables tell observers
 * to re-run the query. Dates are encoded with the journal_entry adapter's booking date adapter,
 * both for binding and for decoding.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlinx.datetime.LocalDate

/**
 * The journal_entry adapter is shared by all four mappers and by the parameter binding, so its
 * date encodings must match what is stored in the date columns.
 */
public class TaxQueries(
  driver: SqlDriver,
  private val journal_entryAdapter: Journal_entry.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads lines from non-draft entries whose booking date lies between from and to inclusive, and
   * keeps only lines on REVENUE or EXPENSE accounts or on accounts in the UMSATZSTEUER category.
   * If from is after to, the result is empty. The mapper reads columns by position, so changing
   * the SELECT list means changing these indexes too. A null in any column read with !! throws
   * NullPointerException. AccountType.valueOf throws if the stored account_type is not an enum
   * constant.
   */
  public fun selectPlLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<JournalLinePl> = SelectPlLinesQuery(companyId, from, to) { cursor ->
    JournalLinePl(
      cursor.getString(0)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      journal_entryAdapter.document_dateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      AccountType.valueOf(cursor.getString(10)!!),
      cursor.getString(11)?.let { FinanceEnumAdapters.euer_categoryAdapter.decode(it) },
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18)?.let { FinanceEnumAdapters.tax_kindAdapter.decode(it) },
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
    )
  }

  /**
   * Reads every line of non-draft entries in the inclusive booking-date range, with no filter on
   * account type. This differs from selectPlLines, which keeps only income, expense and sales tax
   * accounts. Column 21 is is_money, read as a Long that the SQL sets to 1 or 0. Column 20, the
   * account role, is required and goes through account_roleAdapter. The euer category and tax kind
   * are decoded only when they are not null.
   */
  public fun selectCashBasisLinesInRange(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<CashBasisJournalLine> = SelectCashBasisLinesInRangeQuery(companyId, from,
      to) { cursor ->
    CashBasisJournalLine(
      cursor.getString(0)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      journal_entryAdapter.created_atAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      AccountType.valueOf(cursor.getString(18)!!),
      cursor.getString(19)?.let { FinanceEnumAdapters.euer_categoryAdapter.decode(it) },
      FinanceEnumAdapters.account_roleAdapter.decode(cursor.getString(20)!!),
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23)?.let { FinanceEnumAdapters.tax_kindAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
    )
  }

  /**
   * Has no lower date bound. It returns every line of each non-draft entry booked on or before to
   * that has at least one line referencing one of docIds, including that entry's lines that
   * reference nothing. The row mapping is the same as in selectCashBasisLinesInRange, so the two
   * lambdas must be changed together.
   */
  public fun selectCashBasisLinesForDocuments(
    companyId: String,
    to: LocalDate,
    docIds: Collection<String>,
  ): Query<CashBasisJournalLine> = SelectCashBasisLinesForDocumentsQuery(companyId, to, docIds) {
      cursor ->
    CashBasisJournalLine(
      cursor.getString(0)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      journal_entryAdapter.created_atAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      AccountType.valueOf(cursor.getString(18)!!),
      cursor.getString(19)?.let { FinanceEnumAdapters.euer_categoryAdapter.decode(it) },
      FinanceEnumAdapters.account_roleAdapter.decode(cursor.getString(20)!!),
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23)?.let { FinanceEnumAdapters.tax_kindAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
    )
  }

  /**
   * Looks up sales documents of the company by id. Ids that do not exist or belong to another
   * company are left out, so the result can have fewer rows than ids.
   */
  public fun selectCashBasisSalesDocs(companyId: String, ids: Collection<String>):
      Query<TaxQueries.SelectCashBasisSalesDocs> = SelectCashBasisSalesDocsQuery(companyId, ids) {
      cursor ->
    TaxQueries.SelectCashBasisSalesDocs(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
    )
  }

  /**
   * Keeps companyId, from and to so that each execution binds the same values.
   */
  private inner class SelectPlLinesQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Lists every table joined in the SQL, so a write to any of them notifies listeners. A table
     * added to the query but not to this list would leave listeners with stale results.
     * bank_account is not listed here because this SQL does not read it.
     */
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("journal_entry", "account", "journal_entry_line", "tax_code",
          "sales_document", "customer", "incoming_invoice", "expense", "supplier",
          listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("journal_entry", "account", "journal_entry_line", "tax_code",
          "sales_document", "customer", "incoming_invoice", "expense", "supplier",
          listener = listener)
    }

    /**
     * The fixed numeric identifier lets the driver cache the prepared statement, which works
     * because the SQL text never changes. customer_name uses company_name unless it is empty;
     * otherwise it uses the trimmed first and last name. For example, first name A with no last
     * name gives 'A ' and then 'A'. When no customer row joins, the result is an empty string
     * rather than null. supplier_document and supplier_name fall back to the expense merchant for
     * EXPENSE entries.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      1269946350,
      """
      |SELECT
      |    je.id AS entry_id, je.booking_date, je.document_date, je.description, je.reference, je.source_entity_type, je.source_entity_id,
      |    a.id AS account_id, a.number AS account_number, a.name AS account_name, a.account_type, a.euer_category, a.custom_label,
      |    jel.id AS line_id, jel.position, jel.debit, jel.credit,
      |    tc.code AS tax_code, tc.kind AS tax_kind, tc.name AS tax_code_name,
      |    sd.id AS sales_document_id, sd.number AS document_number, sd.customer_id,
      |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name,
      |    ii.id AS incoming_invoice_id, COALESCE(ii.invoice_number, ex.merchant) AS supplier_document,
      |    ii.supplier_id, COALESCE(s.name, ex.merchant) AS supplier_name
      |FROM journal_entry_line jel
      |JOIN journal_entry je ON je.id = jel.journal_entry_id
      |JOIN account a ON a.id = jel.account_id
      |LEFT JOIN tax_code tc ON tc.id = jel.tax_code_id
      |LEFT JOIN sales_document sd ON je.source_entity_type = 'SALES_DOCUMENT' AND sd.id = je.source_entity_id
      |LEFT JOIN customer c ON c.id = sd.customer_id
      |LEFT JOIN incoming_invoice ii ON je.source_entity_type = 'INCOMING_INVOICE' AND ii.id = je.source_entity_id
      |LEFT JOIN supplier s ON s.id = ii.supplier_id
      |LEFT JOIN expense ex ON je.source_entity_type = 'EXPENSE' AND ex.id = je.source_entity_id
      |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.booking_date >= ? AND je.booking_date <= ?
      |  AND (a.account_type IN ('REVENUE', 'EXPENSE') OR a.euer_category = 'UMSATZSTEUER')
      |ORDER BY je.booking_date, je.id, jel.position
      """.trimMargin(), mapper, 3) {
          // The order of binding matches the three placeholders: company, then the lower date,
          // then the upper date. The date test compares encoded values, so it matches calendar
          // order only if the adapter's encoding sorts chronologically.
          var parameterIndex = 0
          bindString(parameterIndex++, companyId)
          bindString(parameterIndex++,
              journal_entryAdapter.booking_dateAdapter.encode(from))
          bindString(parameterIndex++,
              journal_entryAdapter.booking_dateAdapter.encode(to))
        }

    /**
     * The label is what the query reports when printed or logged.
     */
    public override fun toString(): String = "tax.sq:selectPlLines"
  }

  /**
   * The range query keeps the same three parameters as SelectPlLinesQuery, but runs different SQL
   * and notifies on a wider set of tables.
   */
  private inner class SelectCashBasisLinesInRangeQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Includes bank_account because the is_money subquery reads it. Linking a bank account to a
     * ledger account therefore changes results.
     */
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("journal_entry", "journal_entry_line", "account", "bank_account", "tax_code",
          "customer", "supplier", "expense", "sales_document", "incoming_invoice",
          listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("journal_entry", "journal_entry_line", "account", "bank_account",
          "tax_code", "customer", "supplier", "expense", "sales_document", "incoming_invoice",
          listener = listener)
    }

    /**
     * is_money is 1 when the account role is BANK or CASH, or when any bank_account names this
     * account as its ledger account. party_name tries these in turn: a non-empty company name, a
     * non-empty trimmed person name, the supplier name, then the expense merchant. It is null only
     * when all four are missing. Ordering by created_at after booking_date keeps entries booked on
     * the same day in insertion order.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      24899023,
      """
      |SELECT
      |    je.id AS entry_id, je.booking_date, je.description, je.reference, je.source_entity_type, je.source_entity_id,
      |    je.reverses_entry_id, je.created_at,
      |    jel.id AS line_id, jel.debit, jel.credit, jel.partner_type, jel.partner_id,
      |    jel.document_reference_type, jel.document_reference_id,
      |    a.id AS account_id, a.number AS account_number, a.name AS account_name, a.account_type, a.euer_category, a.role AS account_role,
      |    CASE WHEN a.role IN ('BANK', 'CASH') OR EXISTS (SELECT 1 FROM bank_account ba WHERE ba.ledger_account_id = a.id) THEN 1 ELSE 0 END AS is_money,
      |    tc.code AS tax_code, tc.kind AS tax_kind, tc.ustva_kz_base, tc.ustva_kz_tax,
      |    COALESCE(NULLIF(c.company_name, ''), NULLIF(TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, '')), ''), s.name, ex.merchant) AS party_name
      |FROM journal_entry_line jel
      |JOIN journal_entry je ON je.id = jel.journal_entry_id
      |JOIN account a ON a.id = jel.account_id
      |LEFT JOIN tax_code tc ON tc.id = jel.tax_code_id
      |LEFT JOIN sales_document sd ON je.source_entity_type = 'SALES_DOCUMENT' AND sd.id = je.source_entity_id
      |LEFT JOIN customer c ON c.id = sd.customer_id
      |LEFT JOIN incoming_invoice ii ON je.source_entity_type = 'INCOMING_INVOICE' AND ii.id = je.source_entity_id
      |LEFT JOIN supplier s ON s.id = ii.supplier_id
      |LEFT JOIN expense ex ON je.source_entity_type = 'EXPENSE' AND ex.id = je.source_entity_id
      |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.booking_date >= ? AND je.booking_date <= ?
      |ORDER BY je.booking_date, je.created_at, je.id, jel.position
      """.trimMargin(), mapper, 3) {
          // Binds the parameters in the same order as the placeholders, company first and then the
          // two dates.
          var parameterIndex = 0
          bindString(parameterIndex++, companyId)
          bindString(parameterIndex++,
              journal_entryAdapter.booking_dateAdapter.encode(from))
          bindString(parameterIndex++,
              journal_entryAdapter.booking_dateAdapter.encode(to))
        }

    public override fun toString(): String = "tax.sq:selectCashBasisLinesInRange"
  }

  /**
   * docIds is captured at construction, so a later change to the passed collection is seen by
   * later executions.
   */
  private inner class SelectCashBasisLinesForDocumentsQuery<out T : Any>(
    public val companyId: String,
    public val to: LocalDate,
    public val docIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Uses the same table list as the range query, because the SQL text is the same apart from the
     * WHERE clause.
     */
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("journal_entry", "journal_entry_line", "account", "bank_account", "tax_code",
          "customer", "supplier", "expense", "sales_document", "incoming_invoice",
          listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("journal_entry", "journal_entry_line", "account", "bank_account",
          "tax_code", "customer", "supplier", "expense", "sales_document", "incoming_invoice",
          listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per document id, bound after company id and end date.
      val docIdsIndexes = createArguments(count = docIds.size)
      // The identifier is null because the SQL text depends on how many ids there are, so no
      // single cached statement fits. The IN subquery finds entries through any of their lines,
      // and the outer query then returns all lines of those entries.
      return driver.executeQuery(null, """
          |SELECT
          |    je.id AS entry_id, je.booking_date, je.description, je.reference, je.source_entity_type, je.source_entity_id,
          |    je.reverses_entry_id, je.created_at,
          |    jel.id AS line_id, jel.debit, jel.credit, jel.partner_type, jel.partner_id,
          |    jel.document_reference_type, jel.document_reference_id,
          |    a.id AS account_id, a.number AS account_number, a.name AS account_name, a.account_type, a.euer_category, a.role AS account_role,
          |    CASE WHEN a.role IN ('BANK', 'CASH') OR EXISTS (SELECT 1 FROM bank_account ba WHERE ba.ledger_account_id = a.id) THEN 1 ELSE 0 END AS is_money,
          |    tc.code AS tax_code, tc.kind AS tax_kind, tc.ustva_kz_base, tc.ustva_kz_tax,
          |    COALESCE(NULLIF(c.company_name, ''), NULLIF(TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, '')), ''), s.name, ex.merchant) AS party_name
          |FROM journal_entry_line jel
          |JOIN journal_entry je ON je.id = jel.journal_entry_id
          |JOIN account a ON a.id = jel.account_id
          |LEFT JOIN tax_code tc ON tc.id = jel.tax_code_id
          |LEFT JOIN sales_document sd ON je.source_entity_type = 'SALES_DOCUMENT' AND sd.id = je.source_entity_id
          |LEFT JOIN customer c ON c.id = sd.customer_id
          |LEFT JOIN incoming_invoice ii ON je.source_entity_type = 'INCOMING_INVOICE' AND ii.id = je.source_entity_id
          |LEFT JOIN supplier s ON s.id = ii.supplier_id
          |LEFT JOIN expense ex ON je.source_entity_type = 'EXPENSE' AND ex.id = je.source_entity_id
          |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.booking_date <= ?
          |  AND je.id IN (SELECT r.journal_entry_id FROM journal_entry_line r WHERE r.document_reference_id IN $docIdsIndexes)
          |ORDER BY je.booking_date, je.created_at, je.id, jel.position
          """.trimMargin(), mapper, 2 + docIds.size) {
            // Binds company and date first, then each doc id in iteration order, giving 2 +
            // docIds.size parameters. For example, three ids use positions 0 to 4.
            var parameterIndex = 0
            bindString(parameterIndex++, companyId)
            bindString(parameterIndex++,
                journal_entryAdapter.booking_dateAdapter.encode(to))
            docIds.forEach { bindString(parameterIndex++, it) }
          }
    }

    public override fun toString(): String = "tax.sq:selectCashBasisLinesForDocuments"
  }

  /**
   * Reads only sales_document and customer, so it listens to just those two tables.
   */
  private inner class SelectCashBasisSalesDocsQuery<out T : Any>(
    public val companyId: String,
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("sales_document", "customer", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("sales_document", "customer", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Builds one placeholder per id. The identifier below is null for the same reason as in the
      // documents query.
      val idsIndexes = createArguments(count = ids.size)
      // customer_name follows the same company-name-then-person-name rule as selectPlLines. Its
      // result is an empty string, not null, when no customer row joins.
      return driver.executeQuery(null, """
          |SELECT sd.id, sd.doc_type, sd.number, sd.corrects_document_id, sd.parent_order_id, sd.recurring_template_id, sd.due_date,
          |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name
          |FROM sales_document sd LEFT JOIN customer c ON c.id = sd.customer_id
          |WHERE sd.company_id = ? AND sd.id IN $idsIndexes
          """.trimMargin(), mapper, 1 + ids.size) {
            var parameterIndex = 0
            bindString(parameterIndex++, companyId)
            // The company id takes position 0, and the ids follow from position 1, matching the 1
            // + ids.size count passed above.
            ids.forEach { bindString(parameterIndex++, it) }
          }
    }

    public override fun toString(): String = "tax.sq:selectCashBasisSalesDocs"
  }

  /**
   * Holds one sales document row with the optional links it carries: the document it corrects, a
   * parent order and a recurring template. It also carries the due date as raw text and the
   * derived customer name.
   */
  public data class SelectCashBasisSalesDocs(
    public val id: String,
    public val doc_type: String,
    public val number: String,
    public val corrects_document_id: String?,
    public val parent_order_id: String?,
    public val recurring_template_id: String?,
    public val due_date: String?,
    public val customer_name: String?,
  )
}
