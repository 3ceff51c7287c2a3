/*
 * Runs read-only tax-period checks against the journal for one company and an inclusive
 * booking-date range. Each check is returned as an observable SQLDelight Query. Each check has a
 * generic method that turns every cursor row into a value through a caller lambda, plus a plain
 * overload that supplies a lambda building a row class or a single value. The private inner Query
 * classes hold the company id and dates and bind them in placeholder order. They run the SQL on
 * the shared driver and register listeners on each table the SQL reads. Dates go into the SQL as
 * text from the booking-date adapter and are decoded back with the matching column adapter.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.LocalDate

/**
 * Extends TransacterImpl, which supplies the driver every inner query runs on. The adapter
 * converts between LocalDate and the text held in the date columns, and decoding assumes the
 * stored text is in the adapter's format.
 */
class TaxQueries(
  driver: SqlDriver,
  private val journal_entryAdapter: Journal_entry.Adapter,
) : TransacterImpl(driver) {
  /**
   * Candidates for the incoming-VAT check: entries that book an incoming invoice, scoped to the period by booking
   * date and restricted to entries that book an expense or Vorsteuer account, so the payment entry
   * (Verbindlichkeit / Bank) of an invoice is left out. Returns the invoice's VAT next to the booked Vorsteuer and
   * the number of output-VAT lines.
   */
  public fun <T : Any> selectIncomingVatCheck(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      entry_id: String,
      booking_date: LocalDate,
      incoming_invoice_id: String,
      invoice_number: String,
      invoice_vat: Long,
      booked_vat_cents: Long,
      output_line_count: Long,
    ) -> T,
  ): Query<T> = SelectIncomingVatCheckQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
    )
  }

  /**
   * Builds Select_incoming_vat_check from the seven columns in select order. booked_vat_cents is 0
   * when the entry has no Vorsteuer line, because the SQL coalesces the empty sum.
   */
  public fun selectIncomingVatCheck(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Select_incoming_vat_check> = selectIncomingVatCheck(companyId, from, to) { entry_id,
      booking_date, incoming_invoice_id, invoice_number, invoice_vat, booked_vat_cents,
      output_line_count ->
    Select_incoming_vat_check(
      entry_id,
      booking_date,
      incoming_invoice_id,
      invoice_number,
      invoice_vat,
      booked_vat_cents,
      output_line_count,
    )
  }

  /**
   * Entries of incoming invoices that book Vorsteuer under Kz. 66 although the supplier has a foreign country code
   * or a non-DE USt-IdNr. prefix (taken from the trimmed, upper-cased USt-IdNr.).
   * Returns journal_entry ids.
   */
  public fun <T : Any> selectForeignSupplierDomesticVat(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (entry_id: String) -> T,
  ): Query<T> = SelectForeignSupplierDomesticVatQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
    )
  }

  /**
   * Passes the entry id through unchanged, so the result is a Query<String> of ids. The SQL's
   * DISTINCT keeps an entry from appearing once per matching line.
   */
  public fun selectForeignSupplierDomesticVat(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<String> = selectForeignSupplierDomesticVat(companyId, from, to) { entry_id ->
    entry_id
  }

  /**
   * Active entries whose booking date falls in the period but whose document date lies outside it. Only entries
   * with VAT (UST/VST) lines are listed, at most 200.
   */
  public fun <T : Any> selectVatEntriesOutsidePeriod(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      entry_id: String,
      booking_date: LocalDate,
      document_date: LocalDate,
      description: String,
      reference: String?,
    ) -> T,
  ): Query<T> = SelectVatEntriesOutsidePeriodQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      journal_entryAdapter.document_dateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4),
    )
  }

  /**
   * document_date is decoded with its own column adapter, while booking_date uses the booking-date
   * adapter. reference stays nullable because the cursor value is read without a non-null
   * assertion.
   */
  public fun selectVatEntriesOutsidePeriod(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Select_vat_entries_outside_period> = selectVatEntriesOutsidePeriod(companyId, from,
      to) { entry_id, booking_date, document_date, description, reference ->
    Select_vat_entries_outside_period(
      entry_id,
      booking_date,
      document_date,
      description,
      reference,
    )
  }

  /**
   * Counts the journal-entry drafts whose booking date falls in the period.
   */
  public fun <T : Any> countDraftEntriesInPeriod(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (COUNT: Long) -> T,
  ): Query<T> = CountDraftEntriesInPeriodQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getLong(0)!!,
    )
  }

  /**
   * Always yields exactly one value, because COUNT(*) returns a single row, and that value is 0
   * when no draft falls in the range.
   */
  public fun countDraftEntriesInPeriod(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Long> = countDraftEntriesInPeriod(companyId, from, to) { COUNT ->
    COUNT
  }

  /**
   * Active expense / input-VAT entries in the period without any backing document: no document link on the entry
   * or on its source, and no document on its incoming invoice or expense. Sales-document entries are left out.
   * has_input_vat marks the entries that debit Vorsteuer.
   */
  public fun <T : Any> selectEntriesWithoutDocument(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      entry_id: String,
      booking_date: LocalDate,
      description: String,
      reference: String?,
      has_input_vat: Long,
    ) -> T,
  ): Query<T> = SelectEntriesWithoutDocumentQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
    )
  }

  /**
   * has_input_vat arrives as the Long 1 or 0 from the SQL CASE expression, so a Boolean needs
   * has_input_vat == 1L.
   */
  public fun selectEntriesWithoutDocument(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Select_entries_without_document> = selectEntriesWithoutDocument(companyId, from,
      to) { entry_id, booking_date, description, reference, has_input_vat ->
    Select_entries_without_document(
      entry_id,
      booking_date,
      description,
      reference,
      has_input_vat,
    )
  }

  /**
   * Keeps the company id and bounds so that execute can bind them again each time the query is
   * re-run after a table change.
   */
  private inner class SelectIncomingVatCheckQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on all five tables the SQL reads, so changing an account's category or a tax
     * code's kind also makes the result stale.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", "incoming_invoice", "journal_entry_line", "account",
          "tax_code", listener = listener)
    }

    /**
     * Lists the same tables as addListener, so a removed listener is not left registered on any
     * table.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", "incoming_invoice", "journal_entry_line", "account",
          "tax_code", listener = listener)
    }

    /**
     * booked_vat_cents is the net debit on the entry's Vorsteuer-category lines. For example, a
     * line with debit 1900 plus one with credit 100 gives 1800. With no such line both SUMs are
     * NULL, and COALESCE turns the result into 0. Drafts and entries that reverse another entry
     * are excluded.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1763670138, """
    |SELECT je.id AS entry_id, je.booking_date, ii.id AS incoming_invoice_id, ii.invoice_number, ii.vat AS invoice_vat,
    |    CAST(COALESCE((SELECT SUM(l.debit) - SUM(l.credit) FROM journal_entry_line l JOIN account a ON a.id = l.account_id
    |                   WHERE l.journal_entry_id = je.id AND a.euer_category = 'VORSTEUER'), 0) AS INTEGER) AS booked_vat_cents,
    |    (SELECT COUNT(*) FROM journal_entry_line l JOIN tax_code t ON t.id = l.tax_code_id
    |        WHERE l.journal_entry_id = je.id AND t.kind = 'UST') AS output_line_count
    |FROM journal_entry je
    |JOIN incoming_invoice ii ON je.source_entity_type = 'INCOMING_INVOICE' AND ii.id = je.source_entity_id
    |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.reverses_entry_id IS NULL
    |  AND je.booking_date >= ? AND je.booking_date <= ?
    |  -- only the entry that books the invoice itself; the payment entry (Verbindlichkeit / Bank) has no VAT to compare
    |  AND EXISTS (SELECT 1 FROM journal_entry_line l JOIN account a ON a.id = l.account_id
    |              WHERE l.journal_entry_id = je.id AND (a.account_type = 'EXPENSE' OR a.euer_category = 'VORSTEUER'))
    |ORDER BY je.booking_date, je.id
    """.trimMargin(), mapper, 3) {
      // Binds in placeholder order: company id, then the lower and upper booking-date bounds, both
      // inclusive. The range test compares encoded text, so it depends on the adapter producing
      // strings that sort in date order.
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    /**
     * Returns a label naming the source file and the query, which identifies this Query when it is
     * printed.
     */
    override fun toString(): String = "tax.sq:selectIncomingVatCheck"
  }

  /**
   * Holds the bounds for the foreign-supplier check. Its rows carry only an entry id.
   */
  private inner class SelectForeignSupplierDomesticVatQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Includes supplier, so changing a supplier's country code or USt-IdNr. notifies observers
     * even when no journal row changed.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", "incoming_invoice", "supplier", "journal_entry_line",
          "tax_code", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", "incoming_invoice", "supplier", "journal_entry_line",
          "tax_code", listener = listener)
    }

    /**
     * A supplier counts as foreign when either test holds. Example: vat_id ' at123 ' trims to
     * 'at123', which passes the length > 2 guard, and its prefix upper-cases to 'AT', which
     * differs from 'DE', so the entry is listed even with a NULL country_code. A bare 'DE' fails
     * the length guard, and a supplier with both fields NULL never matches. The line join can
     * produce one row per Kz. 66 line, and DISTINCT collapses these into one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1284844832, """
    |SELECT DISTINCT je.id AS entry_id
    |FROM journal_entry je
    |JOIN incoming_invoice ii ON je.source_entity_type = 'INCOMING_INVOICE' AND ii.id = je.source_entity_id
    |JOIN supplier s ON s.id = ii.supplier_id
    |JOIN journal_entry_line l ON l.journal_entry_id = je.id
    |JOIN tax_code t ON t.id = l.tax_code_id
    |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.reverses_entry_id IS NULL
    |  AND je.booking_date >= ? AND je.booking_date <= ?
    |  AND t.kind = 'VST' AND t.ustva_kz_tax = 66
    |  AND ((s.country_code IS NOT NULL AND s.country_code != 'DE')
    |       OR (s.vat_id IS NOT NULL AND length(trim(s.vat_id)) > 2 AND upper(substr(trim(s.vat_id), 1, 2)) != 'DE'))
    """.trimMargin(), mapper, 3) {
      // Binds company, from and to, matching the order of the three placeholders in the WHERE
      // clause.
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    override fun toString(): String = "tax.sq:selectForeignSupplierDomesticVat"
  }

  /**
   * The SQL here has five placeholders, and two of them repeat the period bounds for the
   * document-date test.
   */
  private inner class SelectVatEntriesOutsidePeriodQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Only these three tables are read, so changes to invoices or accounts do not notify this
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", "journal_entry_line", "tax_code", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", "tax_code", listener = listener)
    }

    /**
     * An entry is listed when its booking date is inside the period and its document date is
     * strictly before from or strictly after to. A document date equal to a bound counts as
     * inside, and a NULL document date fails both comparisons. LIMIT 200 applies after the
     * ordering, so the earliest entries by booking date and id are kept.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1830085270, """
    |SELECT je.id AS entry_id, je.booking_date, je.document_date, je.description, je.reference
    |FROM journal_entry je
    |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.reverses_entry_id IS NULL
    |  AND je.booking_date >= ? AND je.booking_date <= ?
    |  AND (je.document_date < ? OR je.document_date > ?)
    |  AND EXISTS (SELECT 1 FROM journal_entry_line l JOIN tax_code t ON t.id = l.tax_code_id WHERE l.journal_entry_id = je.id AND t.kind IN ('UST', 'VST'))
    |ORDER BY je.booking_date, je.id
    |LIMIT 200
    """.trimMargin(), mapper, 5) {
      // Encodes each bound once and reuses the text for both the booking-date range and the
      // document-date test.
      val fromText = journal_entryAdapter.booking_dateAdapter.encode(from)
      val toText = journal_entryAdapter.booking_dateAdapter.encode(to)
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, fromText)
      bindString(parameterIndex++, toText)
      // The fourth and fifth placeholders belong to document_date < ? OR document_date > ?, so
      // from must come before to here as well.
      bindString(parameterIndex++, fromText)
      bindString(parameterIndex++, toText)
    }

    override fun toString(): String = "tax.sq:selectVatEntriesOutsidePeriod"
  }

  /**
   * Holds the bounds for the draft count. Its single row carries only the count.
   */
  private inner class CountDraftEntriesInPeriodQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any write to journal_entry notifies this query, including a draft being posted.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", listener = listener)
    }

    /**
     * Filters only on status = 'DRAFT' and has no reverses_entry_id test, so draft reversals are
     * counted as well.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(81575787, """
    |SELECT COUNT(*) FROM journal_entry WHERE company_id = ? AND status = 'DRAFT' AND booking_date >= ? AND booking_date <= ?
    """.trimMargin(), mapper, 3) {
      // Binds company, from and to in placeholder order, with the same inclusive range as the
      // other checks.
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    override fun toString(): String = "tax.sq:countDraftEntriesInPeriod"
  }

  /**
   * Holds the bounds for the check that finds expense and input-VAT entries with no document.
   */
  private inner class SelectEntriesWithoutDocumentQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also listens on document_link, incoming_invoice and expense, so attaching a document by any
     * of these routes notifies observers.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", "journal_entry_line", "account", "document_link",
          "incoming_invoice", "expense", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", "account", "document_link",
          "incoming_invoice", "expense", listener = listener)
    }

    /**
     * COALESCE maps a NULL source type to '' so that such entries pass the != 'SALES_DOCUMENT'
     * test, which on NULL would drop the row. A document counts when it is linked to the entry,
     * linked to its source entity (type and id both matching), or set as document_id on an
     * incoming-invoice or expense source. With a NULL source type, only a direct link to the entry
     * can clear it. has_input_vat needs a Vorsteuer line with a debit above zero, so a credit-only
     * line gives 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-704078232, """
    |SELECT je.id AS entry_id, je.booking_date, je.description, je.reference,
    |    CASE WHEN EXISTS (SELECT 1 FROM journal_entry_line l JOIN account a ON a.id = l.account_id
    |                      WHERE l.journal_entry_id = je.id AND a.euer_category = 'VORSTEUER' AND l.debit > 0) THEN 1 ELSE 0 END AS has_input_vat
    |FROM journal_entry je
    |WHERE je.company_id = ? AND je.status != 'DRAFT' AND je.reverses_entry_id IS NULL
    |  AND je.booking_date >= ? AND je.booking_date <= ?
    |  AND COALESCE(je.source_entity_type, '') != 'SALES_DOCUMENT'
    |  AND EXISTS (SELECT 1 FROM journal_entry_line l JOIN account a ON a.id = l.account_id
    |              WHERE l.journal_entry_id = je.id AND (a.account_type = 'EXPENSE' OR a.euer_category = 'VORSTEUER'))
    |  AND NOT EXISTS (SELECT 1 FROM document_link dl WHERE (dl.entity_type = 'JOURNAL_ENTRY' AND dl.entity_id = je.id)
    |                  OR (dl.entity_type = je.source_entity_type AND dl.entity_id = je.source_entity_id))
    |  AND NOT EXISTS (SELECT 1 FROM incoming_invoice ii WHERE je.source_entity_type = 'INCOMING_INVOICE' AND ii.id = je.source_entity_id AND ii.document_id IS NOT NULL)
    |  AND NOT EXISTS (SELECT 1 FROM expense e WHERE je.source_entity_type = 'EXPENSE' AND e.id = je.source_entity_id AND e.document_id IS NOT NULL)
    |ORDER BY je.booking_date, je.id
    """.trimMargin(), mapper, 3) {
      // Binds company, from and to in placeholder order, and no bound is reused in this query.
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    /**
     * The label names the source file and the query.
     */
    override fun toString(): String = "tax.sq:selectEntriesWithoutDocument"
  }
}
