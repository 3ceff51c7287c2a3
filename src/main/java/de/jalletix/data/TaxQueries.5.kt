/*
 * Provides typed reads and writes over a SQLDelight driver for tax settings, tax periods, report
 * snapshots, DATEV person accounts and DATEV export data. Each public select pairs a query object
 * with a lambda that reads cursor columns by position, decodes date and account columns through
 * the constructor's table adapters, and passes the values to the caller's mapper to build a result
 * of any type. Each write binds its arguments in placeholder order, runs one statement, then calls
 * notifyQueries with the table it touched. Queries that registered a listener on that table, such
 * as the two private query classes at the end, are told to re-run.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

/**
 * Extends TransacterImpl, so callers can group several of these writes in one transaction. The
 * adapters convert stored values to Kotlin types: text columns become Instant and Long columns
 * become PostingAccount. In the DATEV line select, for example, column 1 goes through
 * journal_entryAdapter.booking_dateAdapter and column 10 through
 * journal_entry_lineAdapter.debitAdapter. Cursor positions in every mapper lambda must stay
 * aligned with the column order of the matching SQL.
 */
class TaxQueries(
  driver: SqlDriver,
  private val tax_periodAdapter: Tax_period.Adapter,
  private val report_snapshotAdapter: Report_snapshot.Adapter,
  private val journal_entryAdapter: Journal_entry.Adapter,
  private val sales_documentAdapter: Sales_document.Adapter,
  private val recurring_templateAdapter: Recurring_template.Adapter,
  private val journal_entry_lineAdapter: Journal_entry_line.Adapter,
  private val incoming_invoiceAdapter: Incoming_invoice.Adapter,
  private val bank_importAdapter: Bank_import.Adapter,
) : TransacterImpl(driver) {
  /**
   * DATEV journal export rows.
   */
  public fun <T : Any> selectDatevLines(
    company_id: String,
    from: Instant,
    to: Instant,
    mapper: (
      company_id: String,
      booking_date: Instant,
      document_date: Instant,
      document_number: String,
      sales_document_id: String?,
      purchase_document_id: String?,
      incoming_invoice_id: String?,
      datev_account: String?,
      description: String,
      cents: Long,
      debit: PostingAccount,
      credit: PostingAccount,
      tax_key: String?,
      cost_center_1: String?,
      cost_center_2: String?,
      customer_number: String?,
      supplier_number: String,
      asset_id: String,
      sales_line_id: String?,
      purchase_line_id: String?,
      line_id: String?,
      incoming_line_id: String?,
      expr: String?,
      expr_: String?,
      expr__: String?,
    ) -> T,
  ): Query<T> = SelectDatevLinesQuery(company_id, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      journal_entryAdapter.document_dateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      journal_entry_lineAdapter.debitAdapter.decode(cursor.getLong(10)!!),
      journal_entry_lineAdapter.creditAdapter.decode(cursor.getLong(11)!!),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
    )
  }

  /**
   * DATEV Debitorenextrakt.
   */
  public fun <T : Any> selectDatevCustomers(
    company_id: String,
    mapper: (
      id: String,
      name: String,
      payment_term: String,
      iban: String?,
      bic: String?,
      tax_number: String?,
      vat_id: String?,
      country: String,
      address_line1: String?,
      address_line2: String?,
      postal_code: String?,
      city: String?,
      email: String?,
      phone: String?,
      contact_name: String?,
      discount_note: String?,
      jurisdiction: String,
      account_number: Long?,
    ) -> T,
  ): Query<T> = SelectDatevCustomersQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getLong(17),
    )
  }

  /**
   * DATEV Kreditorenextrakt.
   */
  public fun <T : Any> selectDatevSuppliers(
    company_id: String,
    mapper: (
      id: String,
      strasse: String,
      plz: String,
      ort: String?,
      land: String,
      steuernummer: String?,
      ust_idnr: String?,
      bank_iban: String?,
      bank_bic: String?,
      contact_name: String?,
      email: String?,
      phone: String?,
      default_datev_account: String?,
      default_cost_center: String?,
      expr: String?,
      expr_: String?,
      account_number: Long?,
    ) -> T,
  ): Query<T> = SelectDatevSuppliersQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16),
    )
  }

  /**
   * Reads all four columns by position with !!, so a row holding NULL in any of them throws
   * NullPointerException inside this lambda before the caller's mapper runs. The values are passed
   * on as raw strings, with no adapter decoding.
   */
  public fun <T : Any> selectDatevDocumentForEntry(documentId: String, mapper: (
    sales_document_id: String,
    purchase_document_id: String,
    incoming_invoice_id: String,
    document_number: String,
  ) -> T): Query<T> = SelectDatevDocumentForEntryQuery(documentId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
    )
  }

  /**
   * Column 1 is the only nullable column here. Column 2 is stored as text and becomes an Instant
   * through the sales_document issue_date adapter before the mapper sees it. How many rows are
   * taken is up to the caller, for example through executeAsOneOrNull on the returned Query.
   */
  public fun <T : Any> selectFirstDraftInvoice(company_id: String, mapper: (
    id: String,
    invoice_number: String?,
    issue_date: Instant,
    status: String,
  ) -> T): Query<T> = SelectFirstDraftInvoiceQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
    )
  }

  /**
   * Unlike the selects around it, this one takes no company_id, only the asOf cutoff. Column 1 is
   * decoded by the recurring_template next_run_date adapter.
   */
  public fun <T : Any> selectFirstRecurringDue(asOf: Instant, mapper: (
    id: String,
    next_run_date: Instant,
  ) -> T): Query<T> = SelectFirstRecurringDueQuery(asOf) { cursor ->
    mapper(
      cursor.getString(0)!!,
      recurring_templateAdapter.next_run_dateAdapter.decode(cursor.getString(1)!!),
    )
  }

  /**
   * The invoice number may be NULL and is passed through as is. Column 2 is decoded by the
   * incoming_invoice invoice_date adapter, so a NULL there throws at the !!.
   */
  public fun <T : Any> selectFirstEinvoiceWithError(company_id: String, mapper: (
    id: String,
    invoice_number: String?,
    invoice_date: Instant,
  ) -> T): Query<T> = SelectFirstEinvoiceWithErrorQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(2)!!),
    )
  }

  /**
   * All three columns are read with !!, and imported_at is turned from text into an Instant by the
   * bank_import adapter.
   */
  public fun <T : Any> selectLastBankImport(company_id: String, mapper: (
    id: String,
    bank_name: String,
    imported_at: Instant,
  ) -> T): Query<T> = SelectLastBankImportQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      bank_importAdapter.imported_atAdapter.decode(cursor.getString(2)!!),
    )
  }

  /**
   * Writes one settings row per call and notifies listeners on tax_settings. Only
   * sondervorauszahlung_cents may be null. The other two Long flags are always bound as values.
   */
  public fun upsertTaxSettings(
    company_id: String,
    dauerfristverlaengerung: Long,
    sondervorauszahlung_cents: Long?,
    datev_festschreibung: Long,
  ) {
    // With INSERT OR REPLACE, SQLite deletes any existing row that would break a uniqueness
    // constraint and then inserts the new one, so a repeated call replaces the row instead of
    // failing. The trailing 4 must equal the number of placeholders.
    driver.execute(-1633025470, "INSERT OR REPLACE INTO tax_settings(company_id, dauerfristverlaengerung, sondervorauszahlung_cents, datev_festschreibung) VALUES (?, ?, ?, ?)", 4) {
      // The index starts at 0 and advances after each bind, so the bind calls must follow the
      // column list order. Swapping the two bindLong lines for the flags would store each value in
      // the other's column without any error.
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
      bindLong(parameterIndex++, dauerfristverlaengerung)
      // A null Long here binds SQL NULL rather than zero.
      bindLong(parameterIndex++, sondervorauszahlung_cents)
      bindLong(parameterIndex++, datev_festschreibung)
    }
    // This runs only after execute returns normally. It sends "tax_settings" to the listeners
    // registered through SelectTaxSettingsQuery.addListener, which then re-query.
    notifyQueries(-1633025470) { emit ->
      emit("tax_settings")
    }
  }

  public fun insertDatevPersonAccount(
    company_id: String,
    party_type: String,
    party_id: String,
    account_number: String,
  ) {
    // This is a plain INSERT, so a row that breaks a uniqueness constraint makes execute throw. In
    // that case notifyQueries below is never reached.
    driver.execute(1536208413, "INSERT INTO datev_person_account(company_id, party_type, party_id, account_number) VALUES (?, ?, ?, ?)", 4) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
      bindString(parameterIndex++, party_type)
      bindString(parameterIndex++, party_id)
      bindString(parameterIndex++, account_number)
    }
    notifyQueries(1536208413) { emit ->
      emit("datev_person_account")
    }
  }

  public fun insertTaxPeriod(
    id: String,
    company_id: String,
    period_type: String,
    year: Long,
    period_number: Long,
    status: String,
    status_changed_at: Instant?,
  ) {
    driver.execute(-588764016, "INSERT INTO tax_period(id, company_id, period_type, year, period_number, status, status_changed_at) VALUES (?, ?, ?, ?, ?, ?, ?)", 7) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, company_id)
      bindString(parameterIndex++, period_type)
      bindLong(parameterIndex++, year)
      bindLong(parameterIndex++, period_number)
      bindString(parameterIndex++, status)
      // When status_changed_at is null, SQL NULL is bound. Otherwise the Instant is encoded to
      // text by the tax_period adapter, the same one used in updateTaxPeriodStatus, so both writes
      // store the same format.
      bindString(parameterIndex++, status_changed_at?.let { tax_periodAdapter.status_changed_atAdapter.encode(it) })
    }
    notifyQueries(-588764016) { emit ->
      emit("tax_period")
    }
  }

  public fun updateTaxPeriodStatus(
    status: String,
    status_changed_at: Instant?,
    id: String,
  ) {
    // The bind order is status, then status_changed_at, then id, following SET before WHERE. If no
    // row has this id, nothing changes and no error is raised, but listeners on tax_period are
    // still notified.
    driver.execute(1837477521, "UPDATE tax_period SET status = ?, status_changed_at = ? WHERE id = ?", 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, status)
      bindString(parameterIndex++, status_changed_at?.let { tax_periodAdapter.status_changed_atAdapter.encode(it) })
      bindString(parameterIndex++, id)
    }
    notifyQueries(1837477521) { emit ->
      emit("tax_period")
    }
  }

  public fun insertReportSnapshot(
    id: String,
    company_id: String,
    report_type: String,
    period_id: String,
    generated_at: Instant,
    data_json: String,
    hash: String,
  ) {
    driver.execute(-1205021961, "INSERT INTO report_snapshot(id, company_id, report_type, period_id, generated_at, data_json, hash) VALUES (?, ?, ?, ?, ?, ?, ?)", 7) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, company_id)
      bindString(parameterIndex++, report_type)
      bindString(parameterIndex++, period_id)
      // generated_at is required and is always encoded to text by the report_snapshot adapter.
      // data_json and hash are stored exactly as given.
      bindString(parameterIndex++, report_snapshotAdapter.generated_atAdapter.encode(generated_at))
      bindString(parameterIndex++, data_json)
      bindString(parameterIndex++, hash)
    }
    notifyQueries(-1205021961) { emit ->
      emit("report_snapshot")
    }
  }

  /**
   * A live query for one company's tax settings. It listens on the tax_settings table, so it is
   * notified by upsertTaxSettings. company_id is kept as a property and bound again on every
   * execute, so each run after a notification reads the current row.
   */
  private inner class SelectTaxSettingsQuery<out T : Any>(
    @kotlin.Suppress("PROPERTY_HIDES_JAVA_FIELD")
    public val company_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: app.cash.sqldelight.Query.Listener): Unit {
      driver.addListener("tax_settings", listener = listener)
    }
    public override fun removeListener(listener: app.cash.sqldelight.Query.Listener): Unit {
      driver.removeListener("tax_settings", listener = listener)
    }
    /**
     * The mapper given here turns the cursor into a QueryResult. The Query base class calls it
     * when a caller executes the query.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>): app.cash.sqldelight.db.QueryResult<R> =
        driver.executeQuery(-1902350087, "SELECT tax_settings.company_id, tax_settings.dauerfristverlaengerung, tax_settings.sondervorauszahlung_cents, tax_settings.datev_festschreibung FROM tax_settings WHERE company_id = ?", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
    }
    /**
     * This label shows up in logs and debugging output and has no effect on execution.
     */
    public override fun toString(): String = "tax.sq:selectTaxSettings"
  }

  /**
   * A live query for one company's DATEV person accounts. It registers on datev_person_account,
   * the table that insertDatevPersonAccount notifies. Because the statement binds only company_id,
   * rows of every party_type come back together.
   */
  private inner class SelectDatevPersonAccountsQuery<out T : Any>(
    @kotlin.Suppress("PROPERTY_HIDES_JAVA_FIELD")
    public val company_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: app.cash.sqldelight.Query.Listener): Unit {
      driver.addListener("datev_person_account", listener = listener)
    }
    public override fun removeListener(listener: app.cash.sqldelight.Query.Listener): Unit {
      driver.removeListener("datev_person_account", listener = listener)
    }
    /**
     * All four selected columns are returned in table order, with account_number as text, as
     * insertDatevPersonAccount binds it with bindString.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>): app.cash.sqldelight.db.QueryResult<R> =
        driver.executeQuery(-1031238642, "SELECT datev_person_account.company_id, datev_person_account.party_type, datev_person_account.party_id, datev_person_account.account_number FROM datev_person_account WHERE company_id = ?", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
    }
    public override fun toString(): String = "tax.sq:selectDatevPersonAccounts"
  }
}
