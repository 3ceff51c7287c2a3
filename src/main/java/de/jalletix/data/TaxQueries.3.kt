/*
 * Gives typed access to tax-related tables: company tax settings, DATEV person accounts, tax
 * periods and report snapshots, plus checks that find or count unfinished work such as drafts,
 * unmatched bank transactions or unbooked receipts. Every read returns a SQLDelight Query that
 * runs its SQL through the shared driver only when executed, turning each cursor row into a value
 * by calling a mapper and decoding date and money columns through the adapters given to the
 * constructor. Every write runs one statement through driver.execute and then calls notifyQueries
 * with the table it changed. Queries listening on that table are then told to re-run. Reads are
 * built in three ways: the library's Query factory, the private boundQuery helper, or a private
 * inner Query class that binds its own parameters.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Each adapter turns a column type to and from its stored form. The same adapter must be used when
 * writing and reading a column, or stored values will not decode.
 */
class TaxQueries(
  driver: SqlDriver,
  private val tax_periodAdapter: Tax_period.Adapter,
  private val report_snapshotAdapter: Report_snapshot.Adapter,
  private val journal_entryAdapter: Journal_entry.Adapter,
  private val sales_documentAdapter: Sales_document.Adapter,
  private val journal_entry_lineAdapter: Journal_entry_line.Adapter,
  private val bank_importAdapter: Bank_import.Adapter,
) : TransacterImpl(driver) {
  /**
   * Convenience overload that fills the generated SelectFirstDraftInvoice row type through the
   * mapper overload below. The result has at most one row because the SQL uses LIMIT 1.
   */
  fun selectFirstDraftInvoice(companyId: String): Query<SelectFirstDraftInvoice> =
      selectFirstDraftInvoice(companyId) { id, customer_id, invoice_date, type ->
    SelectFirstDraftInvoice(
      id,
      customer_id,
      invoice_date,
      type
    )
  }

  /**
   * Columns 0, 2 and 3 are read with !!, so a NULL there throws. customer_id may be NULL and is
   * passed through as is. invoice_date is stored as text and decoded by the sales document
   * adapter.
   */
  fun <T : Any> selectFirstDraftInvoice(companyId: String, mapper: (
    id: String,
    customer_id: String?,
    invoice_date: LocalDate,
    type: String,
  ) -> T): Query<T> = SelectFirstDraftInvoiceQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!.let(sales_documentAdapter.invoice_dateAdapter::decode),
      cursor.getString(3)!!
    )
  }

  /**
   * Returns the earliest recurring document whose issue_date is on or before asOf, or no row if
   * none is due. Both parameters are bound by SelectFirstRecurringDueQuery.
   */
  fun <T : Any> selectFirstRecurringDue(
    companyId: String,
    asOf: LocalDate,
    mapper: (id: String, issue_date: LocalDate) -> T,
  ): Query<T> = SelectFirstRecurringDueQuery(companyId, asOf) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!.let(sales_documentAdapter.invoice_dateAdapter::decode)
    )
  }

  /**
   * Wraps the mapper overload above to build SelectFirstRecurringDue values. The second lambda
   * argument is the decoded issue_date.
   */
  fun selectFirstRecurringDue(companyId: String, asOf: LocalDate): Query<SelectFirstRecurringDue> =
      selectFirstRecurringDue(companyId, asOf) { id, issue_date ->
    SelectFirstRecurringDue(
      id,
      issue_date
    )
  }

  /**
   * Reads the newest e-invoice record in error state. Its third column, invoice_date, is decoded
   * with the journal entry booking_date adapter.
   */
  fun <T : Any> selectFirstEinvoiceWithError(companyId: String, mapper: (
    id: String,
    entry_number: String,
    invoice_date: LocalDate,
  ) -> T): Query<T> = SelectFirstEinvoiceWithErrorQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!.let(journal_entryAdapter.booking_dateAdapter::decode)
    )
  }

  /**
   * The lambda names the decoded date booking_date, but it holds the einvoice_record invoice_date
   * column selected by the inner query.
   */
  fun selectFirstEinvoiceWithError(companyId: String): Query<SelectFirstEinvoiceWithError> =
      selectFirstEinvoiceWithError(companyId) { id, entry_number, booking_date ->
    SelectFirstEinvoiceWithError(
      id,
      entry_number,
      booking_date
    )
  }

  /**
   * imported_at is stored as text and decoded to an Instant. A NULL in any of the three columns
   * throws, because all three are read with !!.
   */
  fun <T : Any> selectLastBankImport(companyId: String, mapper: (
    id: String,
    filename: String,
    imported_at: Instant,
  ) -> T): Query<T> = SelectLastBankImportQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!.let(bank_importAdapter.imported_atAdapter::decode)
    )
  }

  /**
   * Yields at most one row: the most recent import for the company, ordered by imported_at
   * descending.
   */
  fun selectLastBankImport(companyId: String): Query<SelectLastBankImport> =
      selectLastBankImport(companyId) { id, filename, imported_at ->
    SelectLastBankImport(
      id,
      filename,
      imported_at
    )
  }

  /**
   * Both overloads pass the same identifier, table and SQL to boundQuery, so they differ only in
   * how a row is built. company_id is bound at index 0, and an unknown company gives an empty
   * result, not an error.
   */
  fun selectTaxSettings(companyId: String): Query<Tax_settings> = boundQuery(-1193320119, "tax_settings", "SELECT company_id, dauerfristverlaengerung, sondervorauszahlung_cents, datev_festschreibung FROM tax_settings WHERE company_id = ?", 1, { bindString(0, companyId) }) { cursor ->
    Tax_settings(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!
    )
  }

  /**
   * sondervorauszahlung_cents is the only nullable column here. The other three are read with !!
   * and throw on NULL.
   */
  fun <T : Any> selectTaxSettings(companyId: String, mapper: (
    company_id: String,
    dauerfristverlaengerung: Long,
    sondervorauszahlung_cents: Long?,
    datev_festschreibung: Long,
  ) -> T): Query<T> = boundQuery(-1193320119, "tax_settings", "SELECT company_id, dauerfristverlaengerung, sondervorauszahlung_cents, datev_festschreibung FROM tax_settings WHERE company_id = ?", 1, { bindString(0, companyId) }) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!
    )
  }

  /**
   * Inserts a settings row, or, when a row for the same company_id already exists, overwrites its
   * other three columns with the new values. Calling it twice with the same company leaves one row
   * holding the last values.
   */
  fun upsertTaxSettings(
    company_id: String,
    dauerfristverlaengerung: Long,
    sondervorauszahlung_cents: Long?,
    datev_festschreibung: Long,
  ): QueryResult<Long> {
    // ON CONFLICT(company_id) only takes effect if company_id is under a unique or primary key
    // constraint. The excluded.* values are the ones this call tried to insert.
    val result = driver.execute(1340210918, """
        |INSERT INTO tax_settings (company_id, dauerfristverlaengerung, sondervorauszahlung_cents, datev_festschreibung)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(company_id) DO UPDATE SET dauerfristverlaengerung = excluded.dauerfristverlaengerung,
        |    sondervorauszahlung_cents = excluded.sondervorauszahlung_cents, datev_festschreibung = excluded.datev_festschreibung
        """.trimMargin(), 4) {
          bindString(0, company_id)
          bindLong(1, dauerfristverlaengerung)
          // Passing null binds SQL NULL, which clears an existing sondervorauszahlung_cents during
          // the update branch as well.
          bindLong(2, sondervorauszahlung_cents)
          bindLong(3, datev_festschreibung)
        }
    // Tells listeners on tax_settings, including queries from selectTaxSettings, that their data
    // may have changed. It runs after every call, even when no row changed.
    notifyQueries(1340210918) { emit ->
      emit("tax_settings")
    }
    return result
  }

  /**
   * Rows come back sorted by party_type and then party_id. A NULL in any column throws, because
   * all four are read with !!.
   */
  fun selectDatevPersonAccounts(companyId: String): Query<Datev_person_account> = app.cash.sqldelight.Query(-1050137888, arrayOf("datev_person_account"), driver, "Tax.sq", "selectDatevPersonAccounts", "SELECT company_id, party_type, party_id, account_number FROM datev_person_account WHERE company_id = ? ORDER BY party_type, party_id") { cursor ->
    Datev_person_account(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Same identifier and SQL as the overload above. Only the row construction differs.
   */
  fun <T : Any> selectDatevPersonAccounts(companyId: String, mapper: (
    company_id: String,
    party_type: String,
    party_id: String,
    account_number: String,
  ) -> T): Query<T> = app.cash.sqldelight.Query(-1050137888, arrayOf("datev_person_account"), driver, "Tax.sq", "selectDatevPersonAccounts", "SELECT company_id, party_type, party_id, account_number FROM datev_person_account WHERE company_id = ? ORDER BY party_type, party_id") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * INSERT OR IGNORE leaves an existing row untouched when the new one breaks a constraint. A
   * second call with a conflicting key does not replace the stored account_number.
   */
  fun insertDatevPersonAccount(
    company_id: String,
    party_type: String,
    party_id: String,
    account_number: String,
  ): QueryResult<Long> {
    // Per SQLDelight, the returned value carries the number of affected rows, which is 0 when the
    // insert was ignored.
    val result = driver.execute(-661877374, """
        |INSERT OR IGNORE INTO datev_person_account (company_id, party_type, party_id, account_number) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, company_id)
          bindString(1, party_type)
          bindString(2, party_id)
          bindString(3, account_number)
        }
    notifyQueries(-661877374) { emit ->
      emit("datev_person_account")
    }
    return result
  }

  /**
   * Creates a tax period once. A later call that conflicts with an existing row is silently
   * skipped, so it cannot be used to change status. Use updateTaxPeriodStatus for that.
   */
  fun insertTaxPeriod(
    id: String,
    company_id: String,
    period_type: String,
    year: Long,
    period_number: Long,
    status: String,
    status_changed_at: Instant?,
  ): QueryResult<Long> {
    // Seven placeholders are bound in column order at indexes 0 to 6. The count 7 passed to
    // execute must match them.
    val result = driver.execute(-1700397318, """
        |INSERT OR IGNORE INTO tax_period (id, company_id, period_type, year, period_number, status, status_changed_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, period_type)
          bindLong(3, year)
          bindLong(4, period_number)
          bindString(5, status)
          // A null status_changed_at binds NULL. Otherwise the Instant is encoded by the tax
          // period adapter, and the same adapter decodes it in the selects below.
          bindString(6, status_changed_at?.let(tax_periodAdapter.status_changed_atAdapter::encode))
        }
    // Queries built by selectTaxPeriod listen on tax_period, so they are re-run after this
    // notification.
    notifyQueries(-1700397318) { emit ->
      emit("tax_period")
    }
    return result
  }

  /**
   * Looks up one period by company, type, year and number. The SQL uses numbered parameters ?1 to
   * ?4, which the binder fills at indexes 0 to 3 in the same order.
   */
  fun selectTaxPeriod(
    companyId: String,
    periodType: String,
    year: Long,
    periodNumber: Long,
  ): Query<Tax_period> = boundQuery(2075175282, "tax_period", """
  |SELECT t.id, t.company_id, t.period_type, t.year, t.period_number, t.status, t.status_changed_at
  |FROM tax_period AS t
  |WHERE t.company_id = ?1 AND t.period_type = CAST(?2 AS TEXT) AND t.year = ?3 AND t.period_number = ?4
  """.trimMargin(), 4, {
    // Binder indexes are zero-based while the SQL placeholders start at ?1. Keep the two in step
    // when adding a parameter.
    bindString(0, companyId)
    bindString(1, periodType)
    bindLong(2, year)
    bindLong(3, periodNumber)
  }) { cursor ->
    Tax_period(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(tax_periodAdapter.status_changed_atAdapter::decode)
    )
  }

  /**
   * Mapper overload of selectTaxPeriod with the same identifier, SQL and binding.
   * status_changed_at arrives decoded, or null when the column is NULL.
   */
  fun <T : Any> selectTaxPeriod(
    companyId: String,
    periodType: String,
    year: Long,
    periodNumber: Long,
    mapper: (
      id: String,
      company_id: String,
      period_type: String,
      year: Long,
      period_number: Long,
      status: String,
      status_changed_at: Instant?,
    ) -> T,
  ): Query<T> = boundQuery(2075175282, "tax_period", """
  |SELECT t.id, t.company_id, t.period_type, t.year, t.period_number, t.status, t.status_changed_at
  |FROM tax_period AS t
  |WHERE t.company_id = ?1 AND t.period_type = CAST(?2 AS TEXT) AND t.year = ?3 AND t.period_number = ?4
  """.trimMargin(), 4, {
    bindString(0, companyId)
    bindString(1, periodType)
    bindLong(2, year)
    bindLong(3, periodNumber)
  }) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(tax_periodAdapter.status_changed_atAdapter::decode)
    )
  }

  /**
   * Lists a company's periods sorted by year, then period_type as text, then period_number. For
   * example, 2024 rows come before 2025 rows whatever their type.
   */
  fun selectTaxPeriodsByCompany(companyId: String): Query<Tax_period> = app.cash.sqldelight.Query(-2011178185, arrayOf("tax_period"), driver, "Tax.sq", "selectTaxPeriodsByCompany", "SELECT id, company_id, period_type, year, period_number, status, status_changed_at FROM tax_period WHERE company_id = ? ORDER BY year, period_type, period_number") { cursor ->
    Tax_period(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(tax_periodAdapter.status_changed_atAdapter::decode)
    )
  }

  /**
   * Mapper variant with the same identifier and SQL as the overload above. status_changed_at is
   * the only nullable column.
   */
  fun <T : Any> selectTaxPeriodsByCompany(companyId: String, mapper: (
    id: String,
    company_id: String,
    period_type: String,
    year: Long,
    period_number: Long,
    status: String,
    status_changed_at: Instant?,
  ) -> T): Query<T> = app.cash.sqldelight.Query(-2011178185, arrayOf("tax_period"), driver, "Tax.sq", "selectTaxPeriodsByCompany", "SELECT id, company_id, period_type, year, period_number, status, status_changed_at FROM tax_period WHERE company_id = ? ORDER BY year, period_type, period_number") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(tax_periodAdapter.status_changed_atAdapter::decode)
    )
  }

  /**
   * Filters by company and year with no ORDER BY, so the row order is whatever the database
   * returns.
   */
  fun selectTaxPeriodsByYear(companyId: String, year: Long): Query<Tax_period> = app.cash.sqldelight.Query(524408820, arrayOf("tax_period"), driver, "Tax.sq", "selectTaxPeriodsByYear", "SELECT id, company_id, period_type, year, period_number, status, status_changed_at FROM tax_period WHERE company_id = ? AND year = ?") { cursor ->
    Tax_period(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(tax_periodAdapter.status_changed_atAdapter::decode)
    )
  }

  /**
   * Mapper variant of selectTaxPeriodsByYear. The seven mapper arguments follow the SELECT column
   * order.
   */
  fun <T : Any> selectTaxPeriodsByYear(
    companyId: String,
    year: Long,
    mapper: (
      id: String,
      company_id: String,
      period_type: String,
      year: Long,
      period_number: Long,
      status: String,
      status_changed_at: Instant?,
    ) -> T,
  ): Query<T> = app.cash.sqldelight.Query(524408820, arrayOf("tax_period"), driver, "Tax.sq", "selectTaxPeriodsByYear", "SELECT id, company_id, period_type, year, period_number, status, status_changed_at FROM tax_period WHERE company_id = ? AND year = ?") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(tax_periodAdapter.status_changed_atAdapter::decode)
    )
  }

  /**
   * Sets status and its timestamp on the period with the given id. An unknown id changes no rows,
   * but listeners are still notified.
   */
  fun updateTaxPeriodStatus(
    status: String,
    status_changed_at: Instant?,
    id: String,
  ): QueryResult<Long> {
    // The parameter order of the call (status, status_changed_at, id) matches the placeholder
    // order in SET ... WHERE.
    val result = driver.execute(-1481916548, """
        |UPDATE tax_period SET status = ?, status_changed_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, status)
          // Binding null writes NULL, which clears any earlier timestamp.
          bindString(1, status_changed_at?.let(tax_periodAdapter.status_changed_atAdapter::encode))
          bindString(2, id)
        }
    // Notifies every query listening on tax_period, not only the one that read this id.
    notifyQueries(-1481916548) { emit ->
      emit("tax_period")
    }
    return result
  }

  /**
   * Stores a report snapshot. A plain INSERT, unlike the OR IGNORE inserts above, so a constraint
   * conflict surfaces as an error from the driver.
   */
  fun insertReportSnapshot(
    id: String,
    company_id: String,
    report_type: String,
    period_id: String?,
    generated_at: Instant,
    data_json: String,
    hash: String?,
  ): QueryResult<Long> {
    // period_id and hash may be null and are then bound as NULL. generated_at is required and is
    // always encoded through the snapshot adapter.
    val result = driver.execute(-1916899798, """
        |INSERT INTO report_snapshot (id, company_id, report_type, period_id, generated_at, data_json, hash)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, report_type)
          // A NULL period_id is what selectLatestSnapshotForPeriod finds when it is called with
          // periodId = null.
          bindString(3, period_id)
          bindString(4, generated_at.let(report_snapshotAdapter.generated_atAdapter::encode))
          bindString(5, data_json)
          bindString(6, hash)
        }
    // Queries on report_snapshot re-run after this, including the latest-snapshot lookup.
    notifyQueries(-1916899798) { emit ->
      emit("report_snapshot")
    }
    return result
  }

  /**
   * Rows are sorted by the stored generated_at text. This matches time order only if the adapter's
   * encoding sorts chronologically.
   */
  fun selectReportSnapshotsByCompany(companyId: String): Query<Report_snapshot> = app.cash.sqldelight.Query(1629689205, arrayOf("report_snapshot"), driver, "Tax.sq", "selectReportSnapshotsByCompany", "SELECT id, company_id, report_type, period_id, generated_at, data_json, hash FROM report_snapshot WHERE company_id = ? ORDER BY generated_at") { cursor ->
    Report_snapshot(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!.let(report_snapshotAdapter.generated_atAdapter::decode),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Mapper variant with the same SQL. period_id and hash are the two nullable columns.
   */
  fun <T : Any> selectReportSnapshotsByCompany(companyId: String, mapper: (
    id: String,
    company_id: String,
    report_type: String,
    period_id: String?,
    generated_at: Instant,
    data_json: String,
    hash: String?,
  ) -> T): Query<T> = app.cash.sqldelight.Query(1629689205, arrayOf("report_snapshot"), driver, "Tax.sq", "selectReportSnapshotsByCompany", "SELECT id, company_id, report_type, period_id, generated_at, data_json, hash FROM report_snapshot WHERE company_id = ? ORDER BY generated_at") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!.let(report_snapshotAdapter.generated_atAdapter::decode),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * In SQL, period_id = NULL is never true, so the second OR branch is what makes a null periodId
   * match rows whose period_id IS NULL. For example, with periodId null only snapshots without a
   * period are considered, and with periodId set to some id only rows with that id are. DESC LIMIT
   * 1 keeps the newest.
   */
  fun selectLatestSnapshotForPeriod(
    companyId: String,
    periodId: String?,
  ): Query<Report_snapshot> = app.cash.sqldelight.Query(-1660259043, arrayOf("report_snapshot"), driver, "Tax.sq", "selectLatestSnapshotForPeriod", """
  |SELECT id, company_id, report_type, period_id, generated_at, data_json, hash
  |FROM report_snapshot WHERE company_id = ?1 AND (period_id = ?2 OR (?2 IS NULL AND period_id IS NULL))
  |ORDER BY generated_at DESC LIMIT 1
  """.trimMargin()) { cursor ->
    Report_snapshot(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!.let(report_snapshotAdapter.generated_atAdapter::decode),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Same identifier and SQL as the overload above, with a caller-supplied row builder.
   */
  fun <T : Any> selectLatestSnapshotForPeriod(
    companyId: String,
    periodId: String?,
    mapper: (
      id: String,
      company_id: String,
      report_type: String,
      period_id: String?,
      generated_at: Instant,
      data_json: String,
      hash: String?,
    ) -> T,
  ): Query<T> = Query(-1660259043, arrayOf("report_snapshot"), driver, "Tax.sq", "selectLatestSnapshotForPeriod", """
  |SELECT id, company_id, report_type, period_id, generated_at, data_json, hash
  |FROM report_snapshot WHERE company_id = ?1 AND (period_id = ?2 OR (?2 IS NULL AND period_id IS NULL))
  |ORDER BY generated_at DESC LIMIT 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!.let(report_snapshotAdapter.generated_atAdapter::decode),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Passes the SelectVatLines constructor as the mapper, so each row becomes a SelectVatLines
   * built from the decoded columns.
   */
  fun selectVatLines(
    companyId: String,
    periodStart: LocalDate,
    periodEnd: LocalDate,
  ): Query<SelectVatLines> = selectVatLines(companyId, periodStart, periodEnd, ::SelectVatLines)

  /**
   * The SQL merges two sources with UNION ALL, which keeps duplicate rows. Sales lines of invoices
   * and credit notes dated in the inclusive range periodStart to periodEnd form one branch.
   * Non-invoice lines with a nonzero VAT rate form the other, taking the rate's absolute value,
   * returning NULL net cents for the debit side and always NULL tax cents. For example, a rate of
   * -1900 is reported as 1900.
   */
  fun <T : Any> selectVatLines(
    companyId: String,
    periodStart: LocalDate,
    periodEnd: LocalDate,
    mapper: (
      String,
      Long,
      String,
      LocalDate,
      String,
      String?,
      String?,
      String?,
      String?,
      String,
      String,
      String,
      String?,
      String?,
      String?,
      Tax_cents,
      Tax_cents,
      String,
      String,
      Long?,
      Long?,
      Long?,
      String?,
    ) -> T,
  ): Query<T> = app.cash.sqldelight.Query(1140612928, arrayOf("sales_document", "sales_line", "journal_entry", "journal_line", "tax_code"), driver, "Tax.sq", "selectVatLines", """
  |SELECT sl.tax_rate_bp AS taxRateBp,
  |       sl.net_amount_cents AS netCents,
  |       sl.tax_amount_cents AS taxCents
  |FROM sales_line AS sl
  |JOIN sales_document AS s ON s.id = sl.invoice_id
  |WHERE s.company_id = ?1
  |  AND s.invoice_date BETWEEN ?2 AND ?3
  |  AND s.type IN ('invoice','credit_note')
  |UNION ALL
  |SELECT ABS(n.vat_rate_bp) AS taxRateBp,
  |       CASE n.side WHEN 'debit' THEN NULL ELSE n.amount_cents END AS netCents,
  |       NULL AS taxCents
  |FROM non_invoice_line AS n
  |WHERE n.company_id = ?1
  |  AND n.issue_date BETWEEN ?2 AND ?3
  |  AND n.vat_rate_bp <> 0
  |""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!.let(journal_entryAdapter.booking_dateAdapter::decode),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!.let(journal_entry_lineAdapter.debitAdapter::decode),
      cursor.getLong(16)!!.let(journal_entry_lineAdapter.creditAdapter::decode),
      cursor.getString(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22)
    )
  }

  /**
   * Counts transactions of one import that have no matched entry. COUNT(*) always returns one row,
   * so the !! on column 0 does not fail.
   */
  fun countUnmatchedBankTransactions(bankImportId: String): Query<Long> = app.cash.sqldelight.Query(919934598, arrayOf("bank_transaction"), driver, "Tax.sq", "countUnmatchedBankTransactions", "SELECT COUNT(*) FROM bank_transaction WHERE import_id = ? AND matched_entry_id IS NULL") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts unmatched transactions across every import file that belongs to the company, through
   * the IN subquery. It listens on both tables, because a change to either can change the count.
   */
  fun countAllUnmatchedBankTransactions(companyId: String): Query<Long> = app.cash.sqldelight.Query(-1459812665, arrayOf("bank_transaction", "bank_import_file"), driver, "Tax.sq", "countAllUnmatchedBankTransactions", """
  |SELECT COUNT(*) FROM bank_transaction WHERE matched_entry_id IS NULL
  |AND import_id IN (SELECT id FROM bank_import_file WHERE company_id = ?)
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Any status other than 'booked' counts. A row with NULL status is not counted, because NULL <>
   * 'booked' is not true.
   */
  fun countUnbookedReceipts(companyId: String): Query<Long> = app.cash.sqldelight.Query(53357569, arrayOf("receipt"), driver, "Tax.sq", "countUnbookedReceipts", "SELECT COUNT(*) FROM receipt WHERE company_id = ? AND status <> 'booked'") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Uses the same SQL and table as countUnbookedReceipts, but its own identifier and label.
   */
  fun countAllUnbookedReceipts(companyId: String): Query<Long> = app.cash.sqldelight.Query(-668315809, arrayOf("receipt"), driver, "Tax.sq", "countAllUnbookedReceipts", "SELECT COUNT(*) FROM receipt WHERE company_id = ? AND status <> 'booked'") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts receipts that are not booked and have a known OCR confidence below 0.5. For example,
   * 0.49 is counted, while 0.5 or NULL is not.
   */
  fun countLowConfidenceReceipts(companyId: String): Query<Long> = app.cash.sqldelight.Query(159722861, arrayOf("receipt"), driver, "Tax.sq", "countLowConfidenceReceipts", "SELECT COUNT(*) FROM receipt WHERE company_id = ? AND ocr_confidence IS NOT NULL AND ocr_confidence < 0.5 AND status <> 'booked'") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Builds SelectEntriesMissingTaxCode rows through the constructor reference.
   */
  fun selectEntriesMissingTaxCode(companyId: String): Query<SelectEntriesMissingTaxCode> = selectEntriesMissingTaxCode(companyId, ::SelectEntriesMissingTaxCode)

  /**
   * Selects journal entries that have at least one line whose code starts with '17' and carries a
   * nonzero debit or credit, but whose tax_code is NULL or empty. Sorting is newest booking_date
   * first, then entry_number descending as text, so 'E-9' comes before 'E-10'.
   */
  fun <T : Any> selectEntriesMissingTaxCode(companyId: String, mapper: (
    id: String,
    booking_date: LocalDate,
    entry_number: String,
    narration: String?,
  ) -> T): Query<T> = app.cash.sqldelight.Query(-282670815, arrayOf("journal_entry", "journal_line"), driver, "Tax.sq", "selectEntriesMissingTaxCode", """
  |SELECT e.id, e.booking_date, e.entry_number, e.narration
  |FROM journal_entry AS e
  |WHERE e.company_id = ?1
  |  AND EXISTS (
  |    SELECT 1 FROM journal_line AS l
  |    WHERE l.entry_id = e.id
  |      AND l.code LIKE '17%'
  |      AND (l.debit_cents > 0 OR l.credit_cents > 0)
  |  )
  |  AND (e.tax_code IS NULL OR e.tax_code = '')
  |ORDER BY e.booking_date DESC, e.entry_number DESC
  |""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!.let(journal_entryAdapter.booking_dateAdapter::decode),
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Builds SelectSalesVatCheck rows through the constructor reference.
   */
  fun selectSalesVatCheck(companyId: String): Query<SelectSalesVatCheck> = selectSalesVatCheck(companyId, ::SelectSalesVatCheck)

  /**
   * Reports entries whose '17%' line amount differs from the linked sales document's tax total by
   * more than 2 cents. For example, 1900 against 1902 (difference 2) is dropped, but 1900 against
   * 1903 is reported. The inner join on tax_code also drops entries whose tax_code has no matching
   * row.
   */
  fun <T : Any> selectSalesVatCheck(companyId: String, mapper: (
    id: String,
    booking_date: LocalDate,
    accountCode: String,
    taxCode: String?,
    type: String,
    expectedTaxCents: Tax_cents,
    bookedTaxCents: Long,
  ) -> T): Query<T> = app.cash.sqldelight.Query(224645262, arrayOf("journal_entry", "journal_line", "sales_document", "tax_code"), driver, "Tax.sq", "selectSalesVatCheck", """
  |SELECT e.id, e.booking_date, e.account_code, e.tax_code, s.type, s.tax_total_cents, l.amount_cents AS bookedTaxCents
  |FROM journal_entry AS e
  |JOIN journal_line AS l ON l.entry_id = e.id
  |JOIN sales_document AS s ON s.id = e.sales_document_id
  |JOIN tax_code AS t ON t.code = e.tax_code
  |WHERE e.company_id = ?1 AND l.code LIKE '17%' AND (l.debit_cents > 0 OR l.credit_cents > 0)
  |  AND s.tax_total_cents <> l.amount_cents
  |  AND ABS(l.amount_cents - s.tax_total_cents) > 2
  |""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!.let(journal_entryAdapter.booking_dateAdapter::decode),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!.let(sales_documentAdapter.tax_total_centsAdapter::decode),
      cursor.getLong(6)!!
    )
  }

  /**
   * Builds a Query that listens on a single table and binds its parameters by running binder on
   * every execution. A re-run after a notification therefore uses the same captured arguments.
   */
  private fun <T : Any> boundQuery(
    identifier: Int,
    table: String,
    sql: String,
    parameters: Int,
    binder: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ): Query<T> = object : Query<T>(mapper) {
    // Registration goes through the driver per table name. Only writes that notify exactly this
    // table name reach the listener.
    override fun addListener(listener: Listener) {
      driver.addListener(table, listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener(table, listener = listener)
    }

    // parameters must equal the number of placeholders the binder fills, or the driver's prepared
    // statement will not match the SQL.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier, sql, mapper, parameters, binder)
  }

  /**
   * Holds companyId so that each execute call binds it again. Listening on sales_document makes
   * the query re-run when sales documents change.
   */
  private inner class SelectFirstDraftInvoiceQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * Picks drafts of type invoice or credit_note, newest invoice_date first. Among drafts sharing
     * a date, the smallest id wins, which makes the single row deterministic.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1870065433, """
        |SELECT id, customer_id, invoice_date, type FROM sales_document
        |WHERE company_id = ? AND status = 'draft' AND type IN ('invoice','credit_note')
        |ORDER BY invoice_date DESC, id
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, companyId)
    }
  }

  /**
   * Keeps both arguments for rebinding, and listens on sales_document like the draft-invoice
   * query.
   */
  private inner class SelectFirstRecurringDueQuery<out T : Any>(
    public val companyId: String,
    public val asOf: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * Earliest due issue_date first, with id breaking ties. The <= test compares stored text, so
     * it means on-or-before only if the encoded dates sort chronologically.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1520931726, """
        |SELECT id, issue_date FROM sales_document
        |WHERE company_id = ? AND type = 'recurring' AND issue_date <= ?
        |ORDER BY issue_date, id
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      bindString(0, companyId)
      // asOf is encoded with the same adapter that decodes issue_date in selectFirstRecurringDue,
      // so the bound value and the column share one text format.
      bindString(1, sales_documentAdapter.invoice_dateAdapter.encode(asOf))
    }
  }

  /**
   * Listens on einvoice_record, so the query refreshes only when that table is notified.
   */
  private inner class SelectFirstEinvoiceWithErrorQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("einvoice_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("einvoice_record", listener = listener)
    }

    /**
     * Only records with status 'error' qualify. Ties on invoice_date are broken by id ascending.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1706310433, """
        |SELECT id, entry_number, invoice_date FROM einvoice_record
        |WHERE company_id = ? AND status = 'error'
        |ORDER BY invoice_date DESC, id
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, companyId)
    }
  }

  /**
   * Listens on bank_import_file, the table the SQL reads from.
   */
  private inner class SelectLastBankImportQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_import_file", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_import_file", listener = listener)
    }

    /**
     * ORDER BY imported_at DESC has no tie-breaker, so when two imports share a timestamp, which
     * one is returned is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(535529548, """
        |SELECT id, filename, imported_at FROM bank_import_file
        |WHERE company_id = ?
        |ORDER BY imported_at DESC
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, companyId)
    }
  }
}
