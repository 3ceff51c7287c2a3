/*
 * Reads tax and bookkeeping data from SQL tables with SQLDelight: four counts for one company and
 * three row lists for a DATEV-style export of journal lines, customers and suppliers. Each public
 * method wraps a private inner query class whose execute binds the parameters and runs the SQL,
 * and passes a cursor mapper that turns each row into a Long or a row class. Each query class
 * registers listeners on the tables it reads, so observers are told when those tables change.
 * LocalDate values cross the database as strings through the two adapters passed to the
 * constructor.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.LocalDate

/**
 * The driver is handed to TransacterImpl, whose driver property the inner query classes use.
 * journal_entryAdapter encodes and decodes booking_date and document_date, and
 * recurring_templateAdapter encodes next_run_date.
 */
public class TaxQueries(
  driver: SqlDriver,
  private val journal_entryAdapter: Journal_entry.Adapter,
  private val recurring_templateAdapter: Recurring_template.Adapter,
) : TransacterImpl(driver) {
  /**
   * COUNT(*) with no GROUP BY always returns exactly one non-null row, so reading column 0 with !!
   * cannot fail, even when nothing matches (the result is then 0).
   */
  public fun countDraftInvoices(companyId: String): Query<Long> = CountDraftInvoicesQuery(companyId)
    { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A template is due when it is active and its next_run_date is on or before as_of, so a run
   * dated exactly as_of is counted.
   */
  public fun countRecurringDue(companyId: String, as_of: LocalDate): Query<Long> =
      CountRecurringDueQuery(companyId, as_of) { cursor ->
    cursor.getLong(0)!!
  }

  public fun countEinvoicesWithErrors(companyId: String): Query<Long> =
      CountEinvoicesWithErrorsQuery(companyId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Both bounds are inclusive, and every entry whose status is not DRAFT counts. For example, from
   * 2024-01-01 to 2024-01-31 includes entries booked on the 31st.
   */
  public fun countFinalEntriesInRange(
    companyId: String,
    from_: LocalDate,
    to: LocalDate,
  ): Query<Long> = CountFinalEntriesInRangeQuery(companyId, from_, to) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The mapper reads columns by position, so indexes 0 to 24 must stay in the same order as the
   * SELECT list. If a column is added or moved in the SQL, every index after it shifts.
   */
  public fun selectDatevLines(
    companyId: String,
    from_: LocalDate,
    to: LocalDate,
  ): Query<Select_datev_lines> = SelectDatevLinesQuery(companyId, from_, to) { cursor ->
    Select_datev_lines(
      entry_id = cursor.getString(0)!!,
      booking_date = journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      document_date = cursor.getString(2)?.let {
        // document_date may be NULL, so it is decoded only when present. booking_date is decoded
        // unconditionally and must be non-null.
        journal_entryAdapter.document_dateAdapter.decode(it)
      },
      description = cursor.getString(3)!!,
      reference = cursor.getString(4)!!,
      source_entity_type = cursor.getString(5)!!,
      source_entity_id = cursor.getString(6),
      reverses_entry_id = cursor.getString(7),
      line_id = cursor.getString(8),
      position = cursor.getLong(9),
      debit_minor = cursor.getLong(10),
      credit_minor = cursor.getLong(11),
      partner_type = cursor.getString(12),
      partner_id = cursor.getString(13),
      document_reference_type = cursor.getString(14),
      document_reference_id = cursor.getString(15),
      account_number = cursor.getString(16),
      account_type = cursor.getString(17)!!,
      euer_category = cursor.getString(18)!!,
      account_role = cursor.getString(19),
      tax_code = cursor.getString(20),
      tax_kind = cursor.getString(21),
      datev_bu_key = cursor.getString(22),
      sales_document_number = cursor.getString(23),
      incoming_invoice_number = cursor.getString(24),
    )
  }

  /**
   * Customers with no billing address are still returned, with street, postal_code, city and
   * address_line2 set to null, because the address join is a LEFT JOIN.
   */
  public fun selectDatevCustomers(companyId: String): Query<Select_datev_customers> =
      SelectDatevCustomersQuery(companyId) { cursor ->
    Select_datev_customers(
      id = cursor.getString(0)!!,
      customer_number = cursor.getString(1)!!,
      type = cursor.getString(2)!!,
      company_name = cursor.getString(3),
      first_name = cursor.getString(4),
      last_name = cursor.getString(5),
      vat_id = cursor.getString(6),
      country_code = cursor.getString(7)!!,
      email = cursor.getString(8),
      phone = cursor.getString(9),
      street = cursor.getString(10),
      postal_code = cursor.getString(11),
      city = cursor.getString(12),
      address_line2 = cursor.getString(13),
      website = cursor.getString(14),
      tax_number = cursor.getString(15),
      language = cursor.getString(16)!!,
      payment_terms_days = cursor.getLong(17),
    )
  }

  /**
   * Supplier rows carry bank details as well as contact data. The address fields are null when the
   * supplier has no matching address row.
   */
  public fun selectDatevSuppliers(companyId: String): Query<Select_datev_suppliers> =
      SelectDatevSuppliersQuery(companyId) { cursor ->
    Select_datev_suppliers(
      id = cursor.getString(0)!!,
      supplier_number = cursor.getString(1)!!,
      name = cursor.getString(2)!!,
      vat_id = cursor.getString(3),
      country_code = cursor.getString(4)!!,
      email = cursor.getString(5),
      phone = cursor.getString(6),
      street = cursor.getString(7),
      postal_code = cursor.getString(8),
      city = cursor.getString(9),
      address_line2 = cursor.getString(10),
      website = cursor.getString(11),
      tax_number = cursor.getString(12),
      iban = cursor.getString(13),
      bic = cursor.getString(14),
      bank_name = cursor.getString(15),
      payment_terms_days = cursor.getLong(16),
    )
  }

  /**
   * The class is inner so that execute can reach the outer driver. companyId is fixed when the
   * query is created and is bound again on every execution.
   */
  private inner class CountDraftInvoicesQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only on sales_document, the single table this count reads.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * Counts only drafts whose doc_type is one of the four listed. Draft documents of any other
     * type are left out. The identifier lets the driver reuse the prepared statement across calls.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -1062845167,
      sql = """
          |SELECT COUNT(*) FROM sales_document
          |WHERE company_id = ? AND status = 'DRAFT' AND doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG', 'GUTSCHRIFT')
          """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
      }
    )

    override fun toString(): String = "tax.sq:countDraftInvoices"
  }

  /**
   * asOf is kept as a LocalDate and encoded only when execute binds it.
   */
  private inner class CountRecurringDueQuery<out T : Any>(
    public val companyId: String,
    public val asOf: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("recurring_template", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recurring_template", listener = listener)
    }

    /**
     * next_run_date is compared as encoded text, so "<=" follows date order only if the adapter's
     * encoding sorts the same way as the dates.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 2115963693,
      sql =
          "SELECT COUNT(*) FROM recurring_template WHERE company_id = ? AND active = 1 AND next_run_date <= ?",
      mapper = mapper,
      parameters = 2,
      binders = {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        bindString(parameterIndex++, recurring_templateAdapter.next_run_dateAdapter.encode(asOf))
      }
    )

    override fun toString(): String = "tax.sq:countRecurringDue"
  }

  /**
   * Listeners on incoming_invoice alone are enough, because the validation report is a column of
   * that table.
   */
  private inner class CountEinvoicesWithErrorsQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice", listener = listener)
    }

    /**
     * The LIKE test searches the stored JSON text, so it matches only the exact substring
     * "severity":"ERROR" with no space around the colon. A row whose payment_status is NULL is
     * excluded, because NULL != 'CANCELLED' evaluates to NULL, not true.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 2017314406,
      sql = """
          |SELECT COUNT(*) FROM incoming_invoice
          |WHERE company_id = ? AND source = 'EINVOICE' AND payment_status != 'CANCELLED'
          |  AND validation_report_json LIKE '%"severity":"ERROR"%'
          """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
      }
    )

    override fun toString(): String = "tax.sq:countEinvoicesWithErrors"
  }

  /**
   * from and to are both encoded with the journal_entry booking_date adapter, so they compare
   * against the stored column in the same text form.
   */
  private inner class CountFinalEntriesInRangeQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("journal_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry", listener = listener)
    }

    /**
     * The placeholders are bound in the order they appear in the SQL: company, lower date, upper
     * date. Any reordering of the WHERE clause must reorder these binds too.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1658159464,
      sql =
          "SELECT COUNT(*) FROM journal_entry WHERE company_id = ? AND status != 'DRAFT' AND booking_date >= ? AND booking_date <= ?",
      mapper = mapper,
      parameters = 3,
      binders = {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
        bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
      }
    )

    override fun toString(): String = "tax.sq:countFinalEntriesInRange"
  }

  /**
   * Holds the same company and date-range filter as countFinalEntriesInRange, so both queries see
   * the same set of entries.
   */
  private inner class SelectDatevLinesQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The query reads six tables, so a change to any of them, for example renumbering an account
     * or editing a tax code, tells listeners to reload.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("journal_entry", "journal_entry_line", "account", "tax_code",
          "sales_document", "incoming_invoice", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", "account", "tax_code",
          "sales_document", "incoming_invoice", listener = listener)
    }

    /**
     * The inner join to account drops any line whose account row is missing. Tax code, sales
     * document and incoming invoice are LEFT JOINs and yield nulls instead. Because each document
     * join also checks source_entity_type, at most one of sales_document_number and
     * incoming_invoice_number is non-null. The ORDER BY keeps the lines of one entry together in
     * position order, and sorts entries booked on the same date by created_at and then by id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1313772524,
      sql = """
          |SELECT
          |    je.id AS entry_id, je.booking_date, je.document_date, je.description, je.reference, je.source_entity_type, je.source_entity_id, je.reverses_entry_id,
          |    jel.id AS line_id, jel.position, jel.debit, jel.credit, jel.partner_type, jel.partner_id, jel.document_reference_type, jel.document_reference_id,
          |    a.number AS account_number, a.account_type, a.euer_category, a.role AS account_role,
          |    tc.code AS tax_code, tc.kind AS tax_kind, tc.datev_bu_key,
          |    sd.number AS sales_document_number, ii.invoice_number AS incoming_invoice_number
          |FROM journal_entry_line jel
          |JOIN journal_entry je ON je.id = jel.journal_entry_id
          |JOIN account a ON a.id = jel.account_id
          |LEFT JOIN tax_code tc ON tc.id = jel.tax_code_id
          |LEFT JOIN sales_document sd ON je.source_entity_type = 'SALES_DOCUMENT' AND sd.id = je.source_entity_id
          |LEFT JOIN incoming_invoice ii ON je.source_entity_type = 'INCOMING_INVOICE' AND ii.id = je.source_entity_id
          |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.booking_date >= ? AND je.booking_date <= ?
          |ORDER BY je.booking_date, je.created_at, je.id, jel.position
          """.trimMargin(),
      mapper = mapper,
      parameters = 3,
      binders = {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
        bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
      }
    )

    override fun toString(): String = "tax.sq:selectDatevLines"
  }

  /**
   * Lists every customer of one company, whether or not it has a billing address.
   */
  private inner class SelectDatevCustomersQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Includes address so that edits to a billing address also refresh this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("customer", "address", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", "address", listener = listener)
    }

    /**
     * Ordering by customer_number and then id gives a fixed order even when two customers share a
     * number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1711506114,
      sql = """
          |SELECT c.id, c.customer_number, c.type, c.company_name, c.first_name, c.last_name, c.vat_id, c.country_code, c.email, c.phone,
          |    ad.street, ad.postal_code, ad.city, ad.address_line2, c.website, c.tax_number, c.language, c.payment_terms_days
          |FROM customer c LEFT JOIN address ad ON ad.id = c.billing_address_id
          |WHERE c.company_id = ?
          |ORDER BY c.customer_number, c.id
          """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
      }
    )

    override fun toString(): String = "tax.sq:selectDatevCustomers"
  }

  /**
   * Same shape as the customer query, except that the supplier's own address_id is the join key.
   */
  private inner class SelectDatevSuppliersQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", "address", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", "address", listener = listener)
    }

    /**
     * Rows are ordered by supplier_number, with id as the tie-breaker, so repeated exports list
     * suppliers in the same order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 77088404,
      sql = """
          |SELECT s.id, s.supplier_number, s.name, s.vat_id, s.country_code, s.email, s.phone, ad.street, ad.postal_code, ad.city,
          |    ad.address_line2, s.website, s.tax_number, s.iban, s.bic, s.bank_name, s.payment_terms_days
          |FROM supplier s LEFT JOIN address ad ON ad.id = s.address_id
          |WHERE s.company_id = ?
          |ORDER BY s.supplier_number, s.id
          """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
      }
    )

    /**
     * The label names the source file and query, which makes the query recognisable when it is
     * printed.
     */
    override fun toString(): String = "tax.sq:selectDatevSuppliers"
  }
}
