/*
 * Builds SQLDelight Query objects and write statements over one company's bookkeeping tables: tax
 * settings and periods, report snapshots, VAT plausibility checks, cash-basis and P&L line lists,
 * DATEV export rows, bank and cash figures, and dashboard counts. Each public select pairs a
 * private inner Query subclass with a row reader. The subclass holds the bound arguments, supplies
 * the SQL and registers listeners on the tables it reads, and the row reader turns cursor columns
 * into mapper arguments. Nothing touches the database until a caller executes the returned Query,
 * and every execution reruns the SQL with the values captured when the Query was built. The write
 * methods share the same inherited driver and then call notifyQueries, so live queries listening
 * on the written table run again. Dates and timestamps are encoded through the column adapters
 * when bound and decoded through them or the shared Instant, LocalDate and Money adapters when
 * read.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import de.jalletix.core.money.Money
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.adapter.LocalDateAdapter
import de.jalletix.data.adapter.MoneyCentsAdapter
import kotlin.jvm.functions.FunctionN
import kotlin.Unit
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * The adapters convert the stored columns to and from types such as Instant, LocalDate and Money.
 * Extending TransacterImpl lets callers wrap several of these queries in one transaction on the
 * same driver.
 *
 * SQLDelight query holder for tax data: counts and selections of tax-related rows for a company.
 */
public class TaxQueries(
  driver: SqlDriver,
  private val tax_periodAdapter: Tax_period.Adapter,
  private val report_snapshotAdapter: Report_snapshot.Adapter,
  private val journal_entryAdapter: Journal_entry.Adapter,
  private val bank_transactionAdapter: Bank_transaction.Adapter,
  private val receiptAdapter: Receipt.Adapter,
  private val sales_documentAdapter: Sales_document.Adapter,
  private val recurring_templateAdapter: Recurring_template.Adapter,
  private val journal_entry_lineAdapter: Journal_entry_line.Adapter,
  private val incoming_invoiceAdapter: Incoming_invoice.Adapter,
  private val bank_importAdapter: Bank_import.Adapter,
) : TransacterImpl(driver) {
  /**
   * Returns a query for the settings row of one company_id, filtered on that column alone, so it
   * yields no row when upsertTaxSettings was never called for the company. The row reader passes
   * sondervorauszahlung_cents through as a nullable Long and reads the other three columns with
   * !!, so a NULL in any of them stops the mapping with NullPointerException.
   */
  public fun <T : Any> selectTaxSettings(company_id: String, mapper: (
    company_id: String,
    dauerfristverlaengerung: Long,
    sondervorauszahlung_cents: Long?,
    datev_festschreibung: Long,
  ) -> T): Query<T> = SelectTaxSettingsQuery(company_id) { cursor ->
    selectTaxSettingsRow(mapper, cursor)
  }

  /**
   * Maps each row straight into Tax_settings through its constructor reference, so the
   * constructor's parameter order must follow the four selected columns: company_id,
   * dauerfristverlaengerung, sondervorauszahlung_cents, datev_festschreibung.
   */
  public fun selectTaxSettings(company_id: String): Query<Tax_settings> = selectTaxSettings(company_id,
      ::Tax_settings)

  /**
   * Lists every stored party-to-account assignment of the company. The SQL has no ORDER BY, so the
   * row order is whatever the database returns. All four columns are read with !!.
   */
  public fun <T : Any> selectDatevPersonAccounts(company_id: String, mapper: (
    company_id: String,
    party_type: String,
    party_id: String,
    account_number: String,
  ) -> T): Query<T> = SelectDatevPersonAccountsQuery(company_id) { cursor ->
    selectDatevPersonAccountsRow(mapper, cursor)
  }

  public fun selectDatevPersonAccounts(company_id: String): Query<Datev_person_account> =
      selectDatevPersonAccounts(company_id, ::Datev_person_account)

  /**
   * Looks up one period by the four-part key of company, period type, year and period number, with
   * an exact match on all four, so period_number 1 and period_number 12 of the same year and type
   * are different rows. The inner query binds year and period_number with bindLong and the two
   * texts with bindString, in WHERE-clause order.
   */
  public fun <T : Any> selectTaxPeriod(
    company_id: String,
    period_type: String,
    year: Long,
    period_number: Long,
    mapper: (
      id: String,
      company_id: String,
      period_type: String,
      year: Long,
      period_number: Long,
      status: String,
      status_changed_at: Instant?,
    ) -> T,
  ): Query<T> = SelectTaxPeriodQuery(company_id, period_type, year, period_number) { cursor ->
    selectTaxPeriodRow(mapper, this, cursor)
  }

  /**
   * Maps into Tax_period through its constructor reference. The constructor's parameters must line
   * up with the seven selected columns, id first and status_changed_at last.
   */
  public fun selectTaxPeriod(
    company_id: String,
    period_type: String,
    year: Long,
    period_number: Long,
  ): Query<Tax_period> = selectTaxPeriod(company_id, period_type, year, period_number,
      ::Tax_period)

  /**
   * Rows come newest first: the SQL orders by year descending, then by period_number descending.
   * Any period of a later year therefore precedes all periods of an earlier year, and within one
   * year period 12 comes before period 11.
   */
  public fun <T : Any> selectTaxPeriodsByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    period_type: String,
    year: Long,
    period_number: Long,
    status: String,
    status_changed_at: Instant?,
  ) -> T): Query<T> = SelectTaxPeriodsByCompanyQuery(company_id) { cursor ->
    selectTaxPeriodsByCompanyRow(mapper, this, cursor)
  }

  public fun selectTaxPeriodsByCompany(company_id: String): Query<Tax_period> =
      selectTaxPeriodsByCompany(company_id, ::Tax_period)

  /**
   * Returns the same seven columns as selectTaxPeriodsByCompany, narrowed to one year. This SQL
   * sets no ORDER BY, so callers that need periods in sequence must sort the result themselves.
   */
  public fun <T : Any> selectTaxPeriodsByYear(
    company_id: String,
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
  ): Query<T> = SelectTaxPeriodsByYearQuery(company_id, year) { cursor ->
    selectTaxPeriodsByYearRow(mapper, this, cursor)
  }

  public fun selectTaxPeriodsByYear(company_id: String, year: Long): Query<Tax_period> =
      selectTaxPeriodsByYear(company_id, year, ::Tax_period)

  /**
   * Lists snapshots of one report type for the company, newest generated_at first. period_id and
   * hash reach the mapper as nullable values, while generated_at is decoded by InstantAdapter and
   * must be present.
   */
  public fun <T : Any> selectReportSnapshotsByCompany(
    company_id: String,
    report_type: String,
    mapper: (
      id: String,
      company_id: String,
      report_type: String,
      period_id: String?,
      generated_at: Instant,
      data_json: String,
      hash: String?,
    ) -> T,
  ): Query<T> = SelectReportSnapshotsByCompanyQuery(company_id, report_type) { cursor ->
    selectReportSnapshotsByCompanyRow(mapper, this, cursor)
  }

  public fun selectReportSnapshotsByCompany(
    company_id: String,
    report_type: String,
  ): Query<Report_snapshot> = selectReportSnapshotsByCompany(company_id, report_type,
      ::Report_snapshot)

  /**
   * Passing null for period_id asks for the newest snapshot attached to no period, and a non-null
   * value asks for the newest one of that period. LIMIT 1 caps the result at one row, and when two
   * snapshots share a generated_at, the one with the larger id wins.
   */
  public fun <T : Any> selectLatestSnapshotForPeriod(
    company_id: String,
    report_type: String,
    period_id: String?,
    mapper: (
      id: String,
      company_id: String,
      report_type: String,
      period_id: String?,
      generated_at: Instant,
      data_json: String,
      hash: String?,
    ) -> T,
  ): Query<T> = SelectLatestSnapshotForPeriodQuery(company_id, report_type, period_id) { cursor ->
    selectLatestSnapshotForPeriodRow(mapper, this, cursor)
  }

  public fun selectLatestSnapshotForPeriod(
    company_id: String,
    report_type: String,
    period_id: String?,
  ): Query<Report_snapshot> = selectLatestSnapshotForPeriod(company_id, report_type, period_id,
      ::Report_snapshot)

  /**
   * The mapper receives 23 positional values in SELECT order. Their types are fixed only by
   * selectVatLinesRow: position is a Long, booking_date a LocalDate, debit and credit Money, the
   * two UStVA fields and receivable_debit_cents nullable Longs, and sales_document_id a nullable
   * String. FunctionN carries no parameter types, so a mapper that casts a position to the wrong
   * type fails only at runtime.
   */
  public fun <T : Any> selectVatLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: FunctionN<T>,
  ): Query<T> = SelectVatLinesQuery(companyId, from, to) { cursor ->
    selectVatLinesRow(mapper, this, cursor)
  }

  // SelectVatLines has more columns than Function0..Function22 cover, so its constructor
  // reference is handed over as FunctionN.
  public fun selectVatLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectVatLines> = selectVatLines(companyId, from, to,
      ::SelectVatLines as FunctionN<SelectVatLines>)

  /**
   * Counts transactions with status UNMATCHED or PARTIALLY_MATCHED on any bank account of the
   * company, booked between from and to with both ends included. COUNT(*) always yields one row,
   * holding 0 when nothing matches.
   */
  public fun countUnmatchedBankTransactions(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Long> = CountUnmatchedBankTransactionsQuery(companyId, from, to) { cursor ->
    countUnmatchedBankTransactionsRow(cursor)
  }

  /**
   * Runs the same count without the date window. For any range it is therefore at least as large
   * as countUnmatchedBankTransactions.
   */
  public fun countAllUnmatchedBankTransactions(companyId: String): Query<Long> =
      CountAllUnmatchedBankTransactionsQuery(companyId) { cursor ->
    countAllUnmatchedBankTransactionsRow(cursor)
  }

  /**
   * Both bounds are optional. A receipt with no date_guess counts regardless of the range, while a
   * dated receipt counts only when it lies within both given bounds. Leaving either bound null
   * therefore limits the count to undated unbooked receipts.
   */
  public fun countUnbookedReceipts(
    companyId: String,
    from: LocalDate?,
    to: LocalDate?,
  ): Query<Long> = CountUnbookedReceiptsQuery(companyId, from, to) { cursor ->
    countUnbookedReceiptsRow(cursor)
  }

  /**
   * Counts every receipt of the company whose status is not GEBUCHT, dated or not. When both
   * bounds are given, countUnbookedReceipts returns a subset of this number.
   */
  public fun countAllUnbookedReceipts(companyId: String): Query<Long> =
      CountAllUnbookedReceiptsQuery(companyId) { cursor ->
    countAllUnbookedReceiptsRow(cursor)
  }

  /**
   * Only receipts that are still unbooked and carry needs_review = 1 count. A flagged receipt
   * therefore leaves this count as soon as its status becomes GEBUCHT.
   */
  public fun countLowConfidenceReceipts(companyId: String): Query<Long> =
      CountLowConfidenceReceiptsQuery(companyId) { cursor ->
    countLowConfidenceReceiptsRow(cursor)
  }

  /**
   * Each entry appears once even when several of its lines lack a tax code, because the test sits
   * in an EXISTS subquery rather than a join. The mapper receives the entry id, its decoded
   * booking date, the description read with !! and the nullable reference.
   */
  public fun <T : Any> selectEntriesMissingTaxCode(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      entry_id: String,
      booking_date: LocalDate,
      description: String,
      reference: String?,
    ) -> T,
  ): Query<T> = SelectEntriesMissingTaxCodeQuery(companyId, from, to) { cursor ->
    selectEntriesMissingTaxCodeRow(mapper, this, cursor)
  }

  public fun selectEntriesMissingTaxCode(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectEntriesMissingTaxCode> = selectEntriesMissingTaxCode(companyId, from, to) { id,
      effective_date, description, debit_account ->
    SelectEntriesMissingTaxCode(
      id,
      effective_date,
      description,
      debit_account
    )
  }

  /**
   * tax_total_cents is decoded into Money while booked_vat_cents stays a raw Long, so comparing
   * the two means converting one side. booked_vat_cents is credit minus debit on the entry's
   * UMSATZSTEUER lines: credit 1900 with debit 0 gives 1900, a credit note booked as debit 1900
   * gives -1900, and an entry without such lines gives 0 through COALESCE.
   */
  public fun <T : Any> selectSalesVatCheck(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      entry_id: String,
      booking_date: LocalDate,
      sales_document_id: String,
      document_number: String?,
      doc_type: String,
      tax_total_cents: Money,
      booked_vat_cents: Long,
    ) -> T,
  ): Query<T> = SelectSalesVatCheckQuery(companyId, from, to) { cursor ->
    selectSalesVatCheckRow(mapper, this, cursor)
  }

  public fun selectSalesVatCheck(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectSalesVatCheck> = selectSalesVatCheck(companyId, from, to) { id, issue_date, status,
      buyer_country, buyer_vat_id, total_net, count ->
    SelectSalesVatCheck(
      id,
      issue_date,
      status,
      buyer_country,
      buyer_vat_id,
      total_net,
      count
    )
  }

  /**
   * booked_vat_cents mirrors the sales check as debit minus credit on VORSTEUER lines, so a debit
   * of 1900 gives 1900. output_line_count is the number of the entry's lines whose tax code has
   * kind UST, 0 when there are none. invoice_vat is read with !! and decoded into Money, so an
   * invoice whose vat column is NULL stops the mapping.
   */
  public fun <T : Any> selectIncomingVatCheck(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      entry_id: String,
      booking_date: LocalDate,
      incoming_invoice_id: String,
      invoice_number: String?,
      invoice_vat: Money,
      booked_vat_cents: Long,
      output_line_count: Long,
    ) -> T,
  ): Query<T> = SelectIncomingVatCheckQuery(companyId, from, to) { cursor ->
    selectIncomingVatCheckRow(mapper, this, cursor)
  }

  public fun selectIncomingVatCheck(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectIncomingVatCheck> = selectIncomingVatCheck(companyId, from, to) { id, issue_date,
      supplier_country, supplier_vat_id, total_net, count, reverse_charge_entry ->
    SelectIncomingVatCheck(
      id,
      issue_date,
      supplier_country,
      supplier_vat_id,
      total_net,
      count,
      reverse_charge_entry
    )
  }

  /**
   * Returns only entry ids. The join over journal lines can hit one entry several times, once per
   * qualifying line, and the SQL's DISTINCT folds these into one id per entry.
   */
  public fun selectForeignSupplierDomesticVat(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<String> = SelectForeignSupplierDomesticVatQuery(companyId, from, to) { cursor ->
    selectForeignSupplierDomesticVatRow(cursor)
  }

  /**
   * Returns entries booked inside from..to whose document_date lies before from or after to,
   * limited to entries that have at least one tax-code line of kind UST or VST. An entry with a
   * NULL document_date never passes the outside test, because both comparisons yield NULL, so the
   * reader's !! on document_date always meets a value.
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
    selectVatEntriesOutsidePeriodRow(mapper, this, cursor)
  }

  public fun selectVatEntriesOutsidePeriod(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectVatEntriesOutsidePeriod> = selectVatEntriesOutsidePeriod(companyId, from, to) { id,
      effective_date, due_date, description, type ->
    SelectVatEntriesOutsidePeriod(
      id,
      effective_date,
      due_date,
      description,
      type
    )
  }

  /**
   * Counts entries of status DRAFT only. countFinalEntriesInRange applies the opposite status test
   * over the same inclusive bounds.
   */
  public fun countDraftEntriesInPeriod(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Long> = CountDraftEntriesInPeriodQuery(companyId, from, to) { cursor ->
    countDraftEntriesInPeriodRow(cursor)
  }

  /**
   * has_input_vat is 1 when the entry has a VORSTEUER line with a positive debit and 0 otherwise,
   * so the reader's !! meets a value on every row. Entries that come from sales documents are left
   * out, and so is any entry with a document linked to it, linked to its source entity, or held on
   * its source incoming invoice or expense.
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
    selectEntriesWithoutDocumentRow(mapper, this, cursor)
  }

  public fun selectEntriesWithoutDocument(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectEntriesWithoutDocument> = selectEntriesWithoutDocument(companyId, from, to) { id,
      effective_date, description, type, lines ->
    SelectEntriesWithoutDocument(
      id,
      effective_date,
      description,
      type,
      lines
    )
  }

  /**
   * The mapper gets 28 values in SELECT order. Debit and credit arrive as Money, booking and
   * document dates as LocalDate, and position as a Long. The account columns at 7 to 10 and
   * customer_name at 23 are non-null, while tax code, sales document and supplier fields stay
   * nullable because they come from LEFT JOINs.
   */
  public fun <T : Any> selectPlLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: FunctionN<T>,
  ): Query<T> = SelectPlLinesQuery(companyId, from, to) { cursor ->
    selectPlLinesRow(mapper, this, cursor)
  }


  /**
   * The mapper gets 28 positional Any? values with no compile-time type check. A changed
   * column order or type only shows up at runtime, as a failed cast inside the mapper. Columns
   * read with !! throw NullPointerException on a NULL while the row is mapped.
   */
  public fun <T : Any> selectCashBasisLinesInRange(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: FunctionN<T>,
  ): Query<T> = SelectCashBasisLinesInRangeQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      InstantAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      MoneyCentsAdapter.decode(cursor.getLong(10)!!),
      MoneyCentsAdapter.decode(cursor.getLong(11)!!),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getLong(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getLong(25),
      cursor.getLong(26),
      cursor.getString(27)!!,
    )
  }

  /**
   * Each cast repeats the nullability the generic reader already enforces: positions read with !!
   * are cast to non-null types and the rest to nullable ones. If the two lists drift apart, the
   * first row fails with ClassCastException or, for a null cast to a non-null type,
   * NullPointerException.
   */
  public fun selectCashBasisLinesInRange(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectCashBasisLinesInRange> = selectCashBasisLinesInRange(companyId, from, to,
      object : FunctionN<SelectCashBasisLinesInRange> {
    // 28, one per cursor column 0 to 27 in the generic overload above. Adding a column means
    // raising this and adding a cast in the same position.
    override val arity: Int = 28

    // Arguments arrive in the query's column order.
    override fun invoke(vararg args: Any?): SelectCashBasisLinesInRange = SelectCashBasisLinesInRange(
      args[0] as String,
      args[1] as LocalDate,
      args[2] as String,
      args[3] as String?,
      args[4] as String?,
      args[5] as String?,
      args[6] as String?,
      args[7] as Instant,
      args[8] as String,
      args[9] as Long,
      args[10] as Money,
      args[11] as Money,
      args[12] as String?,
      args[13] as String?,
      args[14] as String?,
      args[15] as String?,
      args[16] as String,
      args[17] as String,
      args[18] as String,
      args[19] as String,
      args[20] as String?,
      args[21] as String?,
      args[22] as Long,
      args[23] as String?,
      args[24] as String?,
      args[25] as Long?,
      args[26] as Long?,
      args[27] as String,
    )
  })

  /**
   * Same 28-column shape and nullability as selectCashBasisLinesInRange, but keyed by document
   * ids and an end date only. The two cursor mappings must stay identical, because the same cast
   * order is used for both.
   */
  public fun <T : Any> selectCashBasisLinesForDocuments(
    companyId: String,
    to: LocalDate,
    docIds: Collection<String>,
    mapper: FunctionN<T>,
  ): Query<T> = SelectCashBasisLinesForDocumentsQuery(companyId, to, docIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      InstantAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      MoneyCentsAdapter.decode(cursor.getLong(10)!!),
      MoneyCentsAdapter.decode(cursor.getLong(11)!!),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getLong(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getLong(25),
      cursor.getLong(26),
      cursor.getString(27)!!,
    )
  }

  /**
   * Builds SelectCashBasisLinesForDocuments rows with the same cast list as the range variant. An
   * empty docIds collection produces an IN list with no members, so the query returns no rows.
   */
  public fun selectCashBasisLinesForDocuments(
    companyId: String,
    to: LocalDate,
    docIds: Collection<String>,
  ): Query<SelectCashBasisLinesForDocuments> =
      selectCashBasisLinesForDocuments(companyId, to, docIds,
      object : FunctionN<SelectCashBasisLinesForDocuments> {
    // 28, matching cursor columns 0 to 27 of the generic overload. This must change together
    // with the casts below.
    override val arity: Int = 28

    // Arguments arrive in the query's column order.
    override fun invoke(vararg args: Any?): SelectCashBasisLinesForDocuments = SelectCashBasisLinesForDocuments(
      args[0] as String,
      args[1] as LocalDate,
      args[2] as String,
      args[3] as String?,
      args[4] as String?,
      args[5] as String?,
      args[6] as String?,
      args[7] as Instant,
      args[8] as String,
      args[9] as Long,
      args[10] as Money,
      args[11] as Money,
      args[12] as String?,
      args[13] as String?,
      args[14] as String?,
      args[15] as String?,
      args[16] as String,
      args[17] as String,
      args[18] as String,
      args[19] as String,
      args[20] as String?,
      args[21] as String?,
      args[22] as Long,
      args[23] as String?,
      args[24] as String?,
      args[25] as Long?,
      args[26] as Long?,
      args[27] as String,
    )
  })

  /**
   * Looks up the given sales documents of the company by id. Ids that do not exist or belong to
   * another company produce no row, and the SQL fixes no result order. due_date is decoded only
   * when present, and customer_name, the company name or else the trimmed first and last name, is
   * read with !!.
   */
  public fun <T : Any> selectCashBasisSalesDocs(
    companyId: String,
    ids: Collection<String>,
    mapper: (
      id: String,
      doc_type: String,
      number: String?,
      corrects_document_id: String?,
      parent_order_id: String?,
      recurring_template_id: String?,
      due_date: LocalDate?,
      customer_name: String,
    ) -> T,
  ): Query<T> = SelectCashBasisSalesDocsQuery(companyId, ids) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)?.let(LocalDateAdapter::decode),
      cursor.getString(7)!!,
    )
  }

  public fun selectCashBasisSalesDocs(companyId: String, ids: Collection<String>): Query<SelectCashBasisSalesDocs>
      = selectCashBasisSalesDocs(companyId, ids) { id, company_id, document_type, number, kind, customer_id, issue_date, status ->
    SelectCashBasisSalesDocs(
      id,
      company_id,
      document_type,
      number,
      kind,
      customer_id,
      issue_date,
      status,
    )
  }

  /**
   * The filter works on the referring side: passing an invoice id returns the non-draft documents
   * whose corrects_document_id points at it, not the invoice itself. A correction of a correction
   * is found only if the first correction's id is passed too.
   */
  public fun <T : Any> selectCashBasisCorrectingDocs(
    companyId: String,
    ids: Collection<String>,
    mapper: (
      id: String,
      doc_type: String,
      number: String?,
      corrects_document_id: String?,
      parent_order_id: String?,
      recurring_template_id: String?,
      due_date: LocalDate?,
      customer_name: String,
    ) -> T,
  ): Query<T> = SelectCashBasisCorrectingDocsQuery(companyId, ids) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)?.let(LocalDateAdapter::decode),
      cursor.getString(7)!!,
    )
  }

  public fun selectCashBasisCorrectingDocs(companyId: String, ids: Collection<String>):
      Query<SelectCashBasisCorrectingDocs> = selectCashBasisCorrectingDocs(companyId, ids) {
      id, document_type, corrected_document_id, corrects_payment, number, kind, issue_date,
      status ->
    SelectCashBasisCorrectingDocs(
      id,
      document_type,
      corrected_document_id,
      corrects_payment,
      number,
      kind,
      issue_date,
      status,
    )
  }

  /**
   * Returns one row per order that has at least one final invoice passing the status filter.
   * Orders without one are absent rather than returned with a null date. When an order has final
   * invoices issued on two days, MIN yields the earlier day.
   */
  public fun <T : Any> selectFinalInvoiceDatesForOrders(
    companyId: String,
    orderIds: Collection<String>,
    mapper: (parent_order_id: String?, issue_date: LocalDate) -> T,
  ): Query<T> = SelectFinalInvoiceDatesForOrdersQuery(companyId, orderIds) { cursor ->
    mapper(
      cursor.getString(0),
      LocalDateAdapter.decode(cursor.getString(1)!!),
    )
  }

  public fun selectFinalInvoiceDatesForOrders(companyId: String, orderIds: Collection<String>):
      Query<SelectFinalInvoiceDatesForOrders> = selectFinalInvoiceDatesForOrders(companyId,
      orderIds) { source_id, target_date ->
    SelectFinalInvoiceDatesForOrders(
      source_id,
      target_date,
    )
  }

  /**
   * Returns the ids of non-draft ABSCHLAGSRECHNUNG documents whose parent_order_id is among
   * orderIds, with no grouping. An order with three partial invoices therefore contributes three
   * ids.
   */
  public fun selectAbschlaegeForOrders(companyId: String, orderIds: Collection<String>):
      Query<String> = SelectAbschlaegeForOrdersQuery(companyId, orderIds) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * supplier_name is nullable because the supplier comes from a LEFT JOIN, so an invoice without a
   * matching supplier still yields a row. due_date is decoded only when the column is not NULL.
   */
  public fun <T : Any> selectCashBasisIncomingInvoices(
    companyId: String,
    ids: Collection<String>,
    mapper: (
      id: String,
      invoice_number: String?,
      due_date: LocalDate?,
      supplier_name: String?,
    ) -> T,
  ): Query<T> = SelectCashBasisIncomingInvoicesQuery(companyId, ids) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)?.let(LocalDateAdapter::decode),
      cursor.getString(3),
    )
  }

  public fun selectCashBasisIncomingInvoices(companyId: String, ids: Collection<String>):
      Query<SelectCashBasisIncomingInvoices> = selectCashBasisIncomingInvoices(companyId, ids) {
      id, invoice_no, invoice_date, gross_cents ->
    SelectCashBasisIncomingInvoices(
      id,
      invoice_no,
      invoice_date,
      gross_cents,
    )
  }

  /**
   * last_payment_date is the latest booking date among non-draft, non-reversing entries that
   * credit the customer against this sales document. A document marked PAID without such a credit
   * line produces no row, because the join is inner. Credits booked on day 10 and day 25 give day
   * 25, so the duration runs to the final part payment.
   */
  public fun <T : Any> selectPaidInvoiceDurations(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      customer_id: String?,
      sales_document_id: String,
      issue_date: LocalDate,
      last_payment_date: LocalDate,
    ) -> T,
  ): Query<T> = SelectPaidInvoiceDurationsQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      LocalDateAdapter.decode(cursor.getString(2)!!),
      LocalDateAdapter.decode(cursor.getString(3)!!),
    )
  }

  public fun selectPaidInvoiceDurations(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectPaidInvoiceDurations> = selectPaidInvoiceDurations(companyId, from, to) { supplier_name, invoice_no, invoice_date, payment_date ->
    SelectPaidInvoiceDurations(
      supplier_name,
      invoice_no,
      invoice_date,
      payment_date,
    )
  }

  /**
   * Each row is one month that has transactions, so months without any are absent rather than
   * returned as zero rows. Positive amounts add to inflow, and negative ones, with the sign
   * flipped, add to outflow: amounts 500, -200 and 300 in one month give inflow 800 and outflow
   * 200.
   */
  public fun <T : Any> selectBankFlowByMonth(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (month_key: String, inflow: Long, outflow: Long) -> T,
  ): Query<T> = SelectBankFlowByMonthQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
    )
  }

  public fun selectBankFlowByMonth(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectBankFlowByMonth> = selectBankFlowByMonth(companyId, from, to) { month, in_cents,
      out_cents ->
    SelectBankFlowByMonth(
      month,
      in_cents,
      out_cents,
    )
  }

  /**
   * Returns at most one document, the one with the smallest id among those linked to the journal
   * entry, linked to its source entity, or stored on its source incoming invoice or expense. A
   * source type other than INCOMING_INVOICE or EXPENSE can still match through the document_link
   * branch.
   */
  public fun <T : Any> selectDatevDocumentForEntry(
    companyId: String,
    entryId: String,
    sourceType: String,
    sourceId: String,
    mapper: (
      id: String,
      original_filename: String,
      storage_path: String,
      mime_type: String,
    ) -> T,
  ): Query<T> = SelectDatevDocumentForEntryQuery(companyId, entryId, sourceType, sourceId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
    )
  }

  public fun selectDatevDocumentForEntry(
    companyId: String,
    entryId: String,
    sourceType: String,
    sourceId: String,
  ): Query<SelectDatevDocumentForEntry> = selectDatevDocumentForEntry(companyId, entryId,
      sourceType, sourceId) { id, document_type, pdf_path, sha256 ->
    SelectDatevDocumentForEntry(
      id,
      document_type,
      pdf_path,
      sha256,
    )
  }

  /**
   * number is NULL while the document is a draft; customer_name is never NULL.
   */
  public fun <T : Any> selectFirstDraftInvoice(
    companyId: String,
    mapper: (
      id: String,
      number: String?,
      issue_date: LocalDate,
      customer_name: String,
    ) -> T,
  ): Query<T> = SelectFirstDraftInvoiceQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      LocalDateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
    )
  }

  // Queries for the tax-related reports (bank balances, cash flow and open items). Booking dates
  // are encoded through the generated adapters journal_entryAdapter and bank_transactionAdapter.

  public fun <T : Any> selectBankAccountBalances(company_id: String, mapper: (
    id: String,
    name: String,
    bank_name: String?,
    iban: String?,
    current_balance_cents: Long,
  ) -> T): Query<T> = SelectBankAccountBalancesQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!
    )
  }

  public fun selectBankAccountBalances(company_id: String): Query<SelectBankAccountBalances> =
      selectBankAccountBalances(company_id) { id, name, bank_name, iban, current_balance_cents ->
    SelectBankAccountBalances(
      id,
      name,
      bank_name,
      iban,
      current_balance_cents
    )
  }

  /**
   * Reads journal lines on accounts with role CASH, not bank transactions. Debits count as inflow
   * and credits as outflow, summed per month over non-draft entries only. Debits of 300 and 200
   * with one credit of 150 in a month give inflow 500 and outflow 150.
   */
  public fun <T : Any> selectCashFlowByMonth(
    company_id: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      month_key: String,
      inflow: Long,
      outflow: Long,
    ) -> T,
  ): Query<T> = SelectCashFlowByMonthQuery(company_id, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectCashFlowByMonth(
    company_id: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectCashFlowByMonth> = selectCashFlowByMonth(company_id, from, to) { month_key,
      inflow, outflow ->
    SelectCashFlowByMonth(
      month_key,
      inflow,
      outflow
    )
  }

  /**
   * Gives the cash balance as debit minus credit over all non-draft entries booked strictly before
   * booking_date, so entries on that day itself are left out. An aggregate without GROUP BY
   * returns one row even when no line matches, and COALESCE turns the empty sums into 0, so the
   * reader's !! always finds a value.
   */
  public fun <T : Any> selectCashBalanceBefore(
    company_id: String,
    booking_date: LocalDate,
    mapper: (sum: Long) -> T,
  ): Query<T> = SelectCashBalanceBeforeQuery(company_id, booking_date) { cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  /**
   * The identity mapper returns the single aggregate row as the balance in cents. Because that
   * aggregate always yields exactly one row, the query can be executed as a single result.
   */
  public fun selectCashBalanceBefore(company_id: String, booking_date: LocalDate):
      Query<Long> = selectCashBalanceBefore(company_id, booking_date) { sum -> sum }

  /**
   * Sums amount_cents of transactions on active accounts booked strictly before the date, without
   * opening balances, which selectBankOpeningTotal supplies. Added together they give the combined
   * balance of active accounts just before that day: opening total 10000 plus net -2500 gives
   * 7500.
   */
  public fun <T : Any> selectBankNetBefore(
    company_id: String,
    booking_date: LocalDate,
    mapper: (sum: Long) -> T,
  ): Query<T> = SelectBankNetBeforeQuery(company_id, booking_date) { cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  public fun selectBankNetBefore(company_id: String, booking_date: LocalDate):
      Query<Long> = selectBankNetBefore(company_id, booking_date) { sum -> sum }

  /**
   * Sums opening_balance_cents over active accounts only. This matches the active filter of
   * selectBankNetBefore, so the two results can be added directly.
   */
  public fun <T : Any> selectBankOpeningTotal(company_id: String, mapper: (sum: Long) -> T):
      Query<T> = SelectBankOpeningTotalQuery(company_id) { cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  public fun selectBankOpeningTotal(company_id: String): Query<Long> =
      selectBankOpeningTotal(company_id) { sum -> sum }

  /**
   * Counts open items of one party_type in status OPEN, PARTIALLY_PAID or OVERDUE. party_type is
   * compared with = as given, so its spelling must match the stored values exactly.
   */
  public fun <T : Any> countOpenItems(
    company_id: String,
    party_type: String,
    mapper: (COUNT: Long) -> T,
  ): Query<T> = CountOpenItemsQuery(company_id, party_type) { cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  public fun countOpenItems(company_id: String, party_type: String): Query<Long> =
      countOpenItems(company_id, party_type) { COUNT -> COUNT }

  /**
   * The julianday argument is the reference day as text. SQLite's julianday converts both sides,
   * and an item counts as overdue only when its due date is strictly earlier, so an item due on
   * that very day is not counted. Text that julianday cannot parse yields NULL, every comparison
   * fails, and the count is 0.
   */
  public fun <T : Any> countOverdueOpenItems(
    company_id: String,
    party_type: String,
    julianday: String,
    mapper: (COUNT: Long) -> T,
  ): Query<T> = CountOverdueOpenItemsQuery(company_id, party_type, julianday) { cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  public fun countOverdueOpenItems(
    company_id: String,
    party_type: String,
    julianday: String,
  ): Query<Long> = countOverdueOpenItems(company_id, party_type, julianday) { COUNT -> COUNT }

  /**
   * Counts DRAFT sales documents of the four invoice and credit-note types. The WHERE clause is
   * the same one SelectFirstDraftInvoiceQuery uses, so this count is 0 exactly when
   * selectFirstDraftInvoice returns no row.
   */
  public fun countDraftInvoices(companyId: String): Query<Long> = CountDraftInvoicesQuery(companyId)
    { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts active templates whose next_run_date is on or before as_of. as_of is encoded with the
   * recurring template column adapter, so the text comparison runs against the same form as the
   * stored column.
   */
  public fun countRecurringDue(companyId: String, as_of: LocalDate): Query<Long> =
      CountRecurringDueQuery(companyId, as_of) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts e-invoices whose validation_report_json contains the literal text "severity":"ERROR"
   * with no spaces. SQLite's LIKE ignores ASCII case, so an ERROR written in lower case matches as
   * well, while a report written with a space after a colon does not.
   */
  public fun countEinvoicesWithErrors(companyId: String): Query<Long> =
      CountEinvoicesWithErrorsQuery(companyId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The filter (company, status not DRAFT, booking date within both bounds) is the same one
   * selectDatevLines applies to entries. A count of 0 therefore means selectDatevLines returns no
   * rows for the range.
   */
  public fun countFinalEntriesInRange(
    companyId: String,
    from_: LocalDate,
    to: LocalDate,
  ): Query<Long> = CountFinalEntriesInRangeQuery(companyId, from_, to) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Maps straight into SelectDatevLines with 25 columns and no caller mapper. document_date at
   * column 2 is decoded with !!, so a non-draft entry in the range without a document date stops
   * the mapping with NullPointerException. The sales and incoming invoice numbers at 23 and 24 are
   * null for entries from other sources, because those joins are LEFT JOINs gated on
   * source_entity_type.
   */
  public fun selectDatevLines(
    companyId: String,
    from_: LocalDate,
    to: LocalDate,
  ): Query<SelectDatevLines> = SelectDatevLinesQuery(companyId, from_, to) { cursor ->
    SelectDatevLines(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      LocalDateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      MoneyCentsAdapter.decode(cursor.getLong(10)!!),
      MoneyCentsAdapter.decode(cursor.getLong(11)!!),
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
   * Named arguments tie each cursor position to its property, so the SELECT order, with the
   * address columns at 10 to 13 in the middle of the customer fields, must match these indices.
   * The address fields are nullable because the billing address comes from a LEFT JOIN.
   */
  public fun selectDatevCustomers(companyId: String): Query<SelectDatevCustomers> =
      SelectDatevCustomersQuery(companyId) { cursor ->
    SelectDatevCustomers(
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
   * Uses the same pattern for suppliers, with the address at columns 7 to 10 and the bank details
   * at 13 to 15. payment_terms_days stays a nullable Long.
   */
  public fun selectDatevSuppliers(companyId: String): Query<SelectDatevSuppliers> =
      SelectDatevSuppliersQuery(companyId) { cursor ->
    SelectDatevSuppliers(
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
   * Returns at most one template: the active one with the earliest next_run_date on or before
   * asOf, with ties going to the smaller id. The second column is decoded with the sales_document
   * issue_date adapter.
   */
  fun <T : Any> selectFirstRecurringDue(
    companyId: String,
    asOf: LocalDate,
    mapper: (id: String, issue_date: LocalDate) -> T,
  ): Query<T> = SelectFirstRecurringDueQuery(companyId, asOf) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!.let(sales_documentAdapter.issue_dateAdapter::decode)
    )
  }

  fun selectFirstRecurringDue(companyId: String, asOf: LocalDate): Query<SelectFirstRecurringDue> =
      selectFirstRecurringDue(companyId, asOf) { id, issue_date ->
    SelectFirstRecurringDue(
      id,
      issue_date
    )
  }

  /**
   * The WHERE clause matches countEinvoicesWithErrors, so this returns a row exactly when that
   * count is above zero. Among several matches, the one with the latest invoice_date wins, ties
   * going to the smaller id, and that date is read with !!.
   */
  fun <T : Any> selectFirstEinvoiceWithError(companyId: String, mapper: (
    id: String,
    entry_number: String?,
    invoice_date: LocalDate,
  ) -> T): Query<T> = SelectFirstEinvoiceWithErrorQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!.let(journal_entryAdapter.booking_dateAdapter::decode)
    )
  }

  fun selectFirstEinvoiceWithError(companyId: String): Query<SelectFirstEinvoiceWithError> =
      selectFirstEinvoiceWithError(companyId) { id, entry_number, booking_date ->
    SelectFirstEinvoiceWithError(
      id,
      entry_number,
      booking_date
    )
  }

  /**
   * Picks the single import with the latest imported_at across all bank accounts of the company.
   * The third column is decoded by the bank_import imported_at adapter and must be present.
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

  fun selectLastBankImport(companyId: String): Query<SelectLastBankImport> =
      selectLastBankImport(companyId) { id, filename, imported_at ->
    SelectLastBankImport(
      id,
      filename,
      imported_at
    )
  }

  /**
   * Inserts the company's settings or, when a row for company_id already exists, overwrites its
   * three values with the ones just passed through excluded. SQLite accepts ON
   * CONFLICT(company_id) only when a unique constraint or key covers that column. Passing null for
   * sondervorauszahlung_cents stores NULL, on update too. The returned QueryResult carries the
   * driver's affected-row count.
   */
  fun upsertTaxSettings(
    company_id: String,
    dauerfristverlaengerung: Long,
    sondervorauszahlung_cents: Long?,
    datev_festschreibung: Long,
  ): QueryResult<Long> {
    // The identifier keys the driver's prepared-statement cache for this fixed SQL text, and 4 is
    // the number of placeholders the binder below fills.
    val result = driver.execute(1340210918, """
        |INSERT INTO tax_settings (company_id, dauerfristverlaengerung, sondervorauszahlung_cents, datev_festschreibung)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(company_id) DO UPDATE SET dauerfristverlaengerung = excluded.dauerfristverlaengerung,
        |    sondervorauszahlung_cents = excluded.sondervorauszahlung_cents, datev_festschreibung = excluded.datev_festschreibung
        """.trimMargin(), 4) {
          // Binder indices are zero-based and follow the placeholder order of the VALUES list.
          bindString(0, company_id)
          bindLong(1, dauerfristverlaengerung)
          // bindLong accepts a null Long and then binds SQL NULL.
          bindLong(2, sondervorauszahlung_cents)
          bindLong(3, datev_festschreibung)
        }
    // Runs after the write so that listeners on tax_settings, such as a live selectTaxSettings
    // query, run again. Inside a transaction, TransacterImpl holds the notification until the
    // enclosing transaction completes.
    notifyQueries(1340210918) { emit ->
      emit("tax_settings")
    }
    return result
  }

  /**
   * INSERT OR IGNORE skips a row that would break a constraint and returns 0 affected rows instead
   * of throwing. If the table's key covers the party, calling twice with different account numbers
   * keeps the first number.
   */
  fun insertDatevPersonAccount(
    company_id: String,
    party_type: String,
    party_id: String,
    account_number: String,
  ): QueryResult<Long> {
    // SQLite's IGNORE applies to UNIQUE, NOT NULL and CHECK violations alike, so any of these
    // silently skips the row.
    val result = driver.execute(-661877374, """
        |INSERT OR IGNORE INTO datev_person_account (company_id, party_type, party_id, account_number) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, company_id)
          bindString(1, party_type)
          bindString(2, party_id)
          bindString(3, account_number)
        }
    // The notification is sent even when the insert was ignored, so listeners may run again
    // without any change in the data.
    notifyQueries(-661877374) { emit ->
      emit("datev_person_account")
    }
    return result
  }

  /**
   * Also uses INSERT OR IGNORE, so a period that collides with an existing row is skipped
   * silently. Callers that must know whether a period was created should check the returned count
   * or read it back with selectTaxPeriod. companyId is written to the company_id column.
   */
  fun insertTaxPeriod(
    id: String,
    companyId: String,
    period_type: String,
    year: Long,
    period_number: Long,
    status: String,
    status_changed_at: Instant?,
  ): QueryResult<Long> {
    // Seven placeholders, bound below in the column order of the INSERT list.
    val result = driver.execute(-1700397318, """
        |INSERT OR IGNORE INTO tax_period (id, company_id, period_type, year, period_number, status, status_changed_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, companyId)
          bindString(2, period_type)
          bindLong(3, year)
          bindLong(4, period_number)
          bindString(5, status)
          // The ?.let skips the adapter for a null timestamp, so NULL is stored instead of an
          // encoded value.
          bindString(6, status_changed_at?.let(tax_periodAdapter.status_changed_atAdapter::encode))
        }
    // Tells tax_period listeners, including the three period select queries, to run again, whether
    // or not a row was actually inserted.
    notifyQueries(-1700397318) { emit ->
      emit("tax_period")
    }
    return result
  }

  /**
   * Sets status and status_changed_at of the row with this id, and passing null clears the
   * timestamp. An unknown id changes nothing and returns 0 affected rows, yet tax_period listeners
   * are still notified.
   */
  fun updateTaxPeriodStatus(
    status: String,
    status_changed_at: Instant?,
    id: String,
  ): QueryResult<Long> {
    // Both columns change in one UPDATE statement, so status and its timestamp are written
    // together.
    val result = driver.execute(-1481916548, """
        |UPDATE tax_period SET status = ?, status_changed_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, status)
          bindString(1, status_changed_at?.let(tax_periodAdapter.status_changed_atAdapter::encode))
          bindString(2, id)
        }
    notifyQueries(-1481916548) { emit ->
      emit("tax_period")
    }
    return result
  }

  /**
   * Uses a plain INSERT, so unlike the tax period insert a constraint conflict raises an error
   * from the driver. tax_period_id, created_at and content_hash fill the columns period_id,
   * generated_at and hash. The new row is then visible to selectLatestSnapshotForPeriod, which
   * prefers the newest generated_at.
   */
  fun insertReportSnapshot(
    id: String,
    companyId: String,
    report_type: String,
    tax_period_id: String?,
    created_at: Instant,
    data_json: String,
    content_hash: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1916899798, """
        |INSERT INTO report_snapshot (id, company_id, report_type, period_id, generated_at, data_json, hash)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, companyId)
          bindString(2, report_type)
          bindString(3, tax_period_id)
          bindString(4, created_at.let(report_snapshotAdapter.generated_atAdapter::encode))
          bindString(5, data_json)
          bindString(6, content_hash)
        }
    // Both snapshot select queries listen on report_snapshot and run again after this insert.
    notifyQueries(-1916899798) { emit ->
      emit("report_snapshot")
    }
    return result
  }

  /**
   * Keeps company_id so every execution binds the same value. Its listener set is only
   * tax_settings, the one table the SELECT reads, and upsertTaxSettings notifies exactly that
   * table.
   */
  private inner class SelectTaxSettingsQuery<out T : Any>(
    @kotlin.Suppress("PROPERTY_HIDES_JAVA_FIELD")
    public val company_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: app.cash.sqldelight.Query.Listener): Unit {
      driver.addListener("tax_settings", listener = listener)
    }
    /**
     * removeListener must name the same tables as addListener, or a listener stays registered on a
     * table after the query is dropped.
     */
    public override fun removeListener(listener: app.cash.sqldelight.Query.Listener): Unit {
      driver.removeListener("tax_settings", listener = listener)
    }
    /**
     * A fixed identifier lets the driver reuse the prepared statement across executions, and the
     * parameter count 1 matches the single placeholder.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>): app.cash.sqldelight.db.QueryResult<R> =
        driver.executeQuery(-1902350087, "SELECT tax_settings.company_id, tax_settings.dauerfristverlaengerung, tax_settings.sondervorauszahlung_cents, tax_settings.datev_festschreibung FROM tax_settings WHERE company_id = ?", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
    }
    /**
     * The label names the .sq file and the query, and shows when the Query is printed.
     */
    public override fun toString(): String = "tax.sq:selectTaxSettings"
  }

  /**
   * Listens on datev_person_account, so insertDatevPersonAccount causes live queries of this class
   * to run again.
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
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>): app.cash.sqldelight.db.QueryResult<R> =
        driver.executeQuery(-1031238642, "SELECT datev_person_account.company_id, datev_person_account.party_type, datev_person_account.party_id, datev_person_account.account_number FROM datev_person_account WHERE company_id = ?", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
    }
    public override fun toString(): String = "tax.sq:selectDatevPersonAccounts"
  }

    /** One tax period, looked up by company, period type, year and period number. */
    private inner class SelectTaxPeriodQuery<out T : Any>(
        public val company_id: String,
        public val period_type: String,
        public val year: Long,
        public val period_number: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("tax_period", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("tax_period", listener = listener)
        }

        /**
         * The four key parts are bound in WHERE-clause order, with the two numbers through
         * bindLong.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(
                -311400425,
                "SELECT tax_period.id, tax_period.company_id, tax_period.period_type, tax_period.year, tax_period.period_number, tax_period.status, tax_period.status_changed_at FROM tax_period WHERE company_id = ? AND period_type = ? AND year = ? AND period_number = ?",
                mapper,
                4,
            ) {
                var parameterIndex = 0
                bindString(parameterIndex++, company_id)
                bindString(parameterIndex++, period_type)
                bindLong(parameterIndex++, year)
                bindLong(parameterIndex++, period_number)
            }

        override fun toString(): String = "tax.sq:selectTaxPeriod"
    }

    /**
     * Listens on tax_period like the other period queries, so insertTaxPeriod and
     * updateTaxPeriodStatus both make it run again.
     */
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
         * Ordered by generated_at descending only, so snapshots with the same timestamp come back
         * in no fixed order. The latest-snapshot query adds id as a tie-breaker.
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

    /**
     * period_id is nullable, and the SQL text is built per execution to match it. With null the
     * clause reads period_id IS ?, because period_id = NULL is never true in SQL and would find
     * nothing.
     */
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
                // A null period_id is bound as NULL, which the IS form matches against rows whose
                // period_id is NULL.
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
        /**
         * Listens on every table the SELECT joins, including account and tax_code, so a change to
         * an account's role or a tax code's fields also makes the query run again.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("journal_entry_line", "journal_entry", "account", "tax_code", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("journal_entry_line", "journal_entry", "account", "tax_code", listener = listener)
        }

        /**
         * The two scalar subqueries look at the whole journal entry for each row.
         * receivable_debit_cents sums the debits of CUSTOMER receivable lines that reference a
         * sales document, and is NULL when there are none. sales_document_id takes the smallest
         * such reference among lines with a positive debit. Debits of 11900 and 0 give 11900, and
         * every line of that entry repeats both values. The inner join on tax_code drops lines
         * without a tax code.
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
                // The bounds are encoded with the journal_entry booking date adapter, so they have
                // the same text form as the stored column, and both ends are included.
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
        override fun addListener(listener: Query.Listener) {
            driver.addListener("bank_transaction", "bank_account", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("bank_transaction", "bank_account", listener = listener)
        }

        /**
         * The company filter goes through bank_account.company_id, which is why bank_account is
         * joined and listened on.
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
                bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(from))
                // Both bounds go through the bank_transaction booking date adapter, the one that
                // belongs to the column they are compared with.
                bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(to))
            }

        override fun toString(): String = "tax.sq:countUnmatchedBankTransactions"
    }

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
      driver.addListener("journal_entry", "sales_document", "journal_entry_line", "account",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry", "sales_document", "journal_entry_line", "account",
          listener = listener)
    }

    /**
     * An entry qualifies only when it comes from a sales document of the four listed types and
     * contains a revenue line, which leaves out payment entries for the same document. CAST AS
     * INTEGER keeps booked_vat_cents an integer, so the reader's getLong receives a whole number.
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
      var _argIndex = 0
      bindString(_argIndex++, companyId)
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
    override fun addListener(listener: Listener) {
      driver.addListener("journal_entry", "journal_entry_line", "account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", "account", listener =
          listener)
    }

    /**
     * substr(a.role, 1, 4) = 'VAT_' tests the role prefix, so any role starting with VAT_
     * qualifies except the three listed ones. An account with a NULL role fails that test and
     * counts only when it is a revenue account.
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
     * Has no date bounds, so the only parameter is the company id.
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
     * Uses named arguments, and the binder uses fixed indices 0 to 2 instead of a running counter.
     * The placeholders in the SQL must therefore stay in the order company, lower bound, upper
     * bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = -1_323_349_038, sql = """
            |SELECT COUNT(*) FROM receipt WHERE company_id = ? AND status != 'GEBUCHT'
            |  AND (date_guess IS NULL OR (date_guess >= ? AND date_guess <= ?))
            """.trimMargin(), mapper = mapper, parameters = 3
    ) {
      bindString(0, companyId)
      // from?.let skips the adapter and binds NULL. A comparison with NULL is never true, which is
      // how a missing bound excludes every dated receipt.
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
     * Has no date test. A receipt whose status is NULL is not counted, since status != 'GEBUCHT'
     * yields NULL for it.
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
     * needs_review = 1 is an exact integer test, so any other stored value, NULL included, leaves
     * the receipt out.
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

  /**
   * Also listens on tax_code, because output_line_count depends on each tax code's kind.
   */
  private inner class SelectIncomingVatCheckQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", "incoming_invoice", "journal_entry_line", "account",
          "tax_code", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", "incoming_invoice", "journal_entry_line", "account",
          "tax_code", listener = listener)
    }

    /**
     * output_line_count uses an inner join to tax_code, so lines without a tax code are not
     * counted. A non-zero value marks an incoming-invoice entry that also carries output-tax
     * lines.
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
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    override fun toString(): String = "tax.sq:selectIncomingVatCheck"
  }

  /**
   * Listens on supplier too, since a changed country_code or vat_id can move an entry into or out
   * of the result.
   */
  private inner class SelectForeignSupplierDomesticVatQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", "incoming_invoice", "supplier", "journal_entry_line",
          "tax_code", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", "incoming_invoice", "supplier", "journal_entry_line",
          "tax_code", listener = listener)
    }

    /**
     * The foreign test is an OR: a non-DE country_code suffices on its own, and otherwise the VAT
     * id decides by its first two characters after trimming and upper-casing. For example, ' at123
     * ' becomes AT123 with prefix AT, which counts. A VAT id of two characters or fewer is
     * ignored, and a supplier with NULL country and NULL VAT id never matches.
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
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    override fun toString(): String = "tax.sq:selectForeignSupplierDomesticVat"
  }

  private inner class SelectVatEntriesOutsidePeriodQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", "journal_entry_line", "tax_code", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", "tax_code", listener = listener)
    }

    /**
     * LIMIT 200 applies after ordering by booking date and id, so when there are more hits the
     * latest entries of the range are the ones dropped.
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
      // Each bound is encoded once and bound twice, first for the booking-date range and then for
      // the document-date test. This gives the five parameters in placeholder order.
      val fromText = journal_entryAdapter.booking_dateAdapter.encode(from)
      val toText = journal_entryAdapter.booking_dateAdapter.encode(to)
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, fromText)
      bindString(parameterIndex++, toText)
      bindString(parameterIndex++, fromText)
      bindString(parameterIndex++, toText)
    }

    override fun toString(): String = "tax.sq:selectVatEntriesOutsidePeriod"
  }

  private inner class CountDraftEntriesInPeriodQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", listener = listener)
    }

    /**
     * Counts status DRAFT only. Unlike the checks above, it has no reverses_entry_id filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(81575787, """
    |SELECT COUNT(*) FROM journal_entry WHERE company_id = ? AND status = 'DRAFT' AND booking_date >= ? AND booking_date <= ?
    """.trimMargin(), mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    override fun toString(): String = "tax.sq:countDraftEntriesInPeriod"
  }

  private inner class SelectEntriesWithoutDocumentQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on document_link, incoming_invoice and expense, because attaching a document along
     * any of those paths removes the entry from the result.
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
     * COALESCE turns a NULL source type into text that differs from SALES_DOCUMENT, so entries
     * without a source stay in. A bare NULL != 'SALES_DOCUMENT' would yield NULL and drop them.
     * The EXISTS test on EXPENSE or VORSTEUER lines limits the list to cost bookings.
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
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, journal_entryAdapter.booking_dateAdapter.encode(to))
    }

    override fun toString(): String = "tax.sq:selectEntriesWithoutDocument"
  }

  /**
   * Listens on nine tables, every one the P&L SELECT touches, including customer and supplier,
   * whose names feed the display columns.
   */
  private inner class SelectPlLinesQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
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
     * Only lines on REVENUE or EXPENSE accounts, or with euer_category UMSATZSTEUER, are kept, so
     * bank, receivable and input-tax lines do not appear. The joins after account are LEFT JOINs
     * gated on source_entity_type, so a line is kept whether or not a document backs it.
     * supplier_document and supplier_name fall back to the expense merchant.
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
          var parameterIndex = 0
          bindString(parameterIndex++, companyId)
          bindString(parameterIndex++,
              journal_entryAdapter.booking_dateAdapter.encode(from))
          bindString(parameterIndex++,
              journal_entryAdapter.booking_dateAdapter.encode(to))
        }

    public override fun toString(): String = "tax.sq:selectPlLines"
  }

  /**
   * Listens on ten tables, bank_account among them, because is_money checks
   * bank_account.ledger_account_id.
   */
  private inner class SelectCashBasisLinesInRangeQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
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
     * is_money is 1 when the account's role is BANK or CASH or when some bank account uses it as
     * its ledger account, and 0 otherwise. party_name tries the company name, then the trimmed
     * full name with empty results turned into NULL, then the supplier name, then the expense
     * merchant, and finally a literal, so it is never NULL. Ordering by created_at before id keeps
     * entries of the same day in creation order.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      24899023,
      """
      |SELECT
      |    je.id AS entry_id, je.booking_date, je.description, je.reference, je.source_entity_type, je.source_entity_id,
      |    je.reverses_entry_id, je.created_at,
      |    jel.id AS line_id, jel.position, jel.debit, jel.credit, jel.partner_type, jel.partner_id,
      |    jel.document_reference_type, jel.document_reference_id,
      |    a.id AS account_id, a.number AS account_number, a.name AS account_name, a.account_type, a.euer_category, a.role AS account_role,
      |    CASE WHEN a.role IN ('BANK', 'CASH') OR EXISTS (SELECT 1 FROM bank_account ba WHERE ba.ledger_account_id = a.id) THEN 1 ELSE 0 END AS is_money,
      |    tc.code AS tax_code, tc.kind AS tax_kind, tc.ustva_kz_base, tc.ustva_kz_tax,
      |    COALESCE(NULLIF(c.company_name, ''), NULLIF(TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, '')), ''), s.name, ex.merchant, '') AS party_name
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
   * Shares the column list, joins and ordering with the range variant. Only the WHERE clause
   * differs: an end date and a document filter instead of two date bounds.
   */
  private inner class SelectCashBasisLinesForDocumentsQuery<out T : Any>(
    public val companyId: String,
    public val to: LocalDate,
    public val docIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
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
      // identifier is null because the SQL text changes with docIds.size, so no prepared statement
      // is cached, and the parameter count is 2 plus one per id. Whole entries are selected: once
      // any line of an entry references one of the ids, all of its lines come back, with no lower
      // date bound.
      return driver.executeQuery(null, """
          |SELECT
          |    je.id AS entry_id, je.booking_date, je.description, je.reference, je.source_entity_type, je.source_entity_id,
          |    je.reverses_entry_id, je.created_at,
          |    jel.id AS line_id, jel.position, jel.debit, jel.credit, jel.partner_type, jel.partner_id,
          |    jel.document_reference_type, jel.document_reference_id,
          |    a.id AS account_id, a.number AS account_number, a.name AS account_name, a.account_type, a.euer_category, a.role AS account_role,
          |    CASE WHEN a.role IN ('BANK', 'CASH') OR EXISTS (SELECT 1 FROM bank_account ba WHERE ba.ledger_account_id = a.id) THEN 1 ELSE 0 END AS is_money,
          |    tc.code AS tax_code, tc.kind AS tax_kind, tc.ustva_kz_base, tc.ustva_kz_tax,
          |    COALESCE(NULLIF(c.company_name, ''), NULLIF(TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, '')), ''), s.name, ex.merchant, '') AS party_name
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
            var parameterIndex = 0
            bindString(parameterIndex++, companyId)
            bindString(parameterIndex++,
                journal_entryAdapter.booking_dateAdapter.encode(to))
            // Ids are bound in the collection's iteration order, after the two fixed parameters,
            // filling the placeholders that createArguments made.
            docIds.forEach { bindString(parameterIndex++, it) }
          }
    }

    public override fun toString(): String = "tax.sq:selectCashBasisLinesForDocuments"
  }

  /**
   * The ids collection is read again on every execution, and its size sets the placeholder count
   * each time.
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
      // createArguments(count = 3) yields a parenthesised list of three placeholders. With zero
      // ids the list is empty and the IN test matches nothing.
      val idsIndexes = createArguments(count = ids.size)
      // The SQL differs with the number of ids, hence the null identifier. A duplicated id is
      // bound twice but still returns its document once.
      return driver.executeQuery(null, """
          |SELECT sd.id, sd.doc_type, sd.number, sd.corrects_document_id, sd.parent_order_id, sd.recurring_template_id, sd.due_date,
          |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name
          |FROM sales_document sd LEFT JOIN customer c ON c.id = sd.customer_id
          |WHERE sd.company_id = ? AND sd.id IN $idsIndexes
          """.trimMargin(), mapper, 1 + ids.size) {
            var parameterIndex = 0
            bindString(parameterIndex++, companyId)
            ids.forEach { bindString(parameterIndex++, it) }
          }
    }

    public override fun toString(): String = "tax.sq:selectCashBasisSalesDocs"
  }

  /**
   * Korrekturbelege (ohne Entwuerfe), die auf einen der uebergebenen Belege verweisen,
   * samt Kundenname.
   */
  private inner class SelectCashBasisCorrectingDocsQuery<out T : Any>(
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
      val idsIndexes = createArguments(count = ids.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT sd.id, sd.doc_type, sd.number, sd.corrects_document_id, sd.parent_order_id, sd.recurring_template_id, sd.due_date,
            |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name
            |FROM sales_document sd LEFT JOIN customer c ON c.id = sd.customer_id
            |WHERE sd.company_id = ? AND sd.status != 'DRAFT' AND sd.corrects_document_id IN $idsIndexes
            """.trimMargin(),
        mapper = mapper,
        parameters = 1 + ids.size
      ) {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        for (id in ids) {
          bindString(parameterIndex++, id)
        }
      }
    }

    public override fun toString(): String = "tax.sq:selectCashBasisCorrectingDocs"
  }

  /**
   * Fruehestes Datum einer Schlussrechnung (ohne Entwuerfe und Stornierte) je Auftrag.
   */
  private inner class SelectFinalInvoiceDatesForOrdersQuery<out T : Any>(
    public val companyId: String,
    public val orderIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("sales_document", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("sales_document", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val orderIdsIndexes = createArguments(count = orderIds.size)
      // GROUP BY parent_order_id makes one row per order, and MIN picks the smallest stored
      // issue_date among its final invoices that are neither DRAFT nor CANCELLED.
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT sd.parent_order_id, MIN(sd.issue_date) AS issue_date
            |FROM sales_document sd
            |WHERE sd.company_id = ? AND sd.doc_type = 'SCHLUSSRECHNUNG' AND sd.status NOT IN ('DRAFT', 'CANCELLED')
            |  AND sd.parent_order_id IN $orderIdsIndexes
            |GROUP BY sd.parent_order_id
            """.trimMargin(),
        mapper = mapper,
        parameters = 1 + orderIds.size
      ) {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        for (orderId in orderIds) {
          bindString(parameterIndex++, orderId)
        }
      }
    }

    public override fun toString(): String = "tax.sq:selectFinalInvoiceDatesForOrders"
  }

  /**
   * Abschlagsrechnungen zu Auftraegen. DRAFT-Abschlaege zaehlen nicht mit.
   */
  private inner class SelectAbschlaegeForOrdersQuery<out T : Any>(
    public val companyId: String,
    public val orderIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("sales_document", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("sales_document", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val orderIdsIndexes = createArguments(count = orderIds.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT sd.id FROM sales_document sd
            |WHERE sd.company_id = ? AND sd.doc_type = 'ABSCHLAGSRECHNUNG' AND sd.status != 'DRAFT' AND sd.parent_order_id IN $orderIdsIndexes
            """.trimMargin(),
        mapper = mapper,
        parameters = 1 + orderIds.size
      ) {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        for (orderId in orderIds) {
          bindString(parameterIndex++, orderId)
        }
      }
    }

    public override fun toString(): String = "tax.sq:selectAbschlaegeForOrders"
  }

  /**
   * Eingangsrechnungen zu den uebergebenen IDs, samt Lieferantenname.
   */
  private inner class SelectCashBasisIncomingInvoicesQuery<out T : Any>(
    public val companyId: String,
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("incoming_invoice", "supplier", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("incoming_invoice", "supplier", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idsIndexes = createArguments(count = ids.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT ii.id, ii.invoice_number, ii.due_date, s.name AS supplier_name
            |FROM incoming_invoice ii LEFT JOIN supplier s ON s.id = ii.supplier_id
            |WHERE ii.company_id = ? AND ii.id IN $idsIndexes
            """.trimMargin(),
        mapper = mapper,
        parameters = 1 + ids.size
      ) {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        for (id in ids) {
          bindString(parameterIndex++, id)
        }
      }
    }

    public override fun toString(): String = "tax.sq:selectCashBasisIncomingInvoices"
  }

  /**
   * Bezahlte Rechnungen mit ihrem Zahlungsdatum (Buchungsdatum der eingebuchten Zahlung).
   */
  private inner class SelectPaidInvoiceDurationsQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("sales_document", "journal_entry", "journal_entry_line",
          listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("sales_document", "journal_entry", "journal_entry_line", listener =
          listener)
    }

    /**
     * GROUP BY sd.id together with MAX(je.booking_date) collapses several payment lines into one
     * row per invoice. GUTSCHRIFT is not among the accepted document types.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -362675213,
      sql =
          """
      |SELECT sd.customer_id, sd.id AS sales_document_id, sd.issue_date, MAX(je.booking_date) AS last_payment_date
      |FROM sales_document sd
      |JOIN journal_entry_line r ON r.document_reference_id = sd.id AND r.document_reference_type = 'SALES_DOCUMENT'
      |     AND r.partner_type = 'CUSTOMER' AND r.credit > 0
      |JOIN journal_entry je ON je.id = r.journal_entry_id AND je.status != 'DRAFT' AND je.reverses_entry_id IS NULL
      |WHERE sd.company_id = ? AND sd.status = 'PAID' AND sd.doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG')
      |  AND sd.issue_date >= ? AND sd.issue_date <= ?
      |GROUP BY sd.id
      """.trimMargin(),
      mapper = mapper,
      parameters = 3
    ) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      // The range filters on the invoice's issue_date, not on the payment date, so the bounds use
      // the sales_document issue_date adapter.
      bindString(parameterIndex++, sales_documentAdapter.issue_dateAdapter.encode(from))
      bindString(parameterIndex++, sales_documentAdapter.issue_dateAdapter.encode(to))
    }

    public override fun toString(): String = "tax.sq:selectPaidInvoiceDurations"
  }

  /**
   * Geldfluss der Bankkonten je Monat: positive Buchungen = Einnahmen (Geld geht rein),
   * negative = Ausgaben.
   */
  private inner class SelectBankFlowByMonthQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("bank_transaction", "bank_account", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("bank_transaction", "bank_account", listener = listener)
    }

    /**
     * substr(bt.booking_date, 1, 7) takes the first seven characters of the stored text as the
     * month key, which is year and month for a YYYY-MM-DD form. The two CASE sums split the
     * amounts by sign, so one pass yields both totals.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 1391713802,
      sql =
          """
      |SELECT substr(bt.booking_date, 1, 7) AS month_key,
      |    CAST(COALESCE(SUM(CASE WHEN bt.amount_cents > 0 THEN bt.amount_cents ELSE 0 END), 0) AS INTEGER) AS inflow,
      |    CAST(COALESCE(SUM(CASE WHEN bt.amount_cents < 0 THEN -bt.amount_cents ELSE 0 END), 0) AS INTEGER) AS outflow
      |FROM bank_transaction bt JOIN bank_account ba ON ba.id = bt.bank_account_id
      |WHERE ba.company_id = ? AND bt.booking_date >= ? AND bt.booking_date <= ?
      |GROUP BY month_key ORDER BY month_key
      """.trimMargin(),
      mapper = mapper,
      parameters = 3
    ) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(to))
    }

    public override fun toString(): String = "tax.sq:selectBankFlowByMonth"
  }

  /**
   * The current balance is the opening balance plus the sum of all the account's transactions,
   * with no date cut-off. Opening 10000 with transactions 2500 and -700 gives 11800, and an
   * account without transactions keeps its opening balance through COALESCE.
   */
  private inner class SelectBankAccountBalancesQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_account", "bank_transaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", "bank_transaction", listener = listener)
    }

    /**
     * Only active accounts appear, ordered by created_at and then id, so the list order stays
     * stable across runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2102657427, """
        |SELECT ba.id, ba.name, ba.bank_name, ba.iban,
        |    CAST(ba.opening_balance_cents + COALESCE((SELECT SUM(bt.amount_cents) FROM bank_transaction bt WHERE bt.bank_account_id = ba.id), 0) AS INTEGER) AS current_balance_cents
        |FROM bank_account ba WHERE ba.company_id = ? AND ba.active = 1 ORDER BY ba.created_at, ba.id
        """.trimMargin(), mapper, 1) {
      bindString(0, companyId)
    }

    override fun toString(): String = "tax.sq:selectBankAccountBalances"
  }

  private inner class SelectCashFlowByMonthQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("journal_entry", "journal_entry_line", "account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", "account", listener = listener)
    }

    /**
     * Both sums run over journal lines on CASH-role accounts of non-draft entries. Grouping on the
     * first seven characters of the stored booking date gives one row per month that has such
     * lines.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1045002419, """
        |SELECT substr(je.booking_date, 1, 7) AS month_key,
        |    CAST(COALESCE(SUM(jel.debit), 0) AS INTEGER) AS inflow,
        |    CAST(COALESCE(SUM(jel.credit), 0) AS INTEGER) AS outflow
        |FROM journal_entry_line jel
        |JOIN journal_entry je ON je.id = jel.journal_entry_id
        |JOIN account a ON a.id = jel.account_id
        |WHERE je.company_id = ? AND je.status != 'DRAFT' AND a.role = 'CASH'
        |  AND je.booking_date >= ? AND je.booking_date <= ?
        |GROUP BY month_key ORDER BY month_key
        """.trimMargin(), mapper, 3) {
      bindString(0, companyId)
      bindString(1, from.let { journal_entryAdapter.booking_dateAdapter.encode(it) })
      bindString(2, to.let { journal_entryAdapter.booking_dateAdapter.encode(it) })
    }

    override fun toString(): String = "tax.sq:selectCashFlowByMonth"
  }

  private inner class SelectCashBalanceBeforeQuery<out T : Any>(
    public val companyId: String,
    public val before: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("journal_entry_line", "journal_entry", "account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry_line", "journal_entry", "account", listener = listener)
    }

    /**
     * COALESCE is applied to each sum before the subtraction, so with debits only the result is
     * the debit total rather than NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1020378323, """
        |SELECT CAST(COALESCE(SUM(jel.debit), 0) - COALESCE(SUM(jel.credit), 0) AS INTEGER)
        |FROM journal_entry_line jel
        |JOIN journal_entry je ON je.id = jel.journal_entry_id
        |JOIN account a ON a.id = jel.account_id
        |WHERE je.company_id = ? AND je.status != 'DRAFT' AND a.role = 'CASH' AND je.booking_date < ?
        """.trimMargin(), mapper, 2) {
      bindString(0, companyId)
      bindString(1, before.let { journal_entryAdapter.booking_dateAdapter.encode(it) })
    }

    override fun toString(): String = "tax.sq:selectCashBalanceBefore"
  }

  private inner class SelectBankNetBeforeQuery<out T : Any>(
    public val companyId: String,
    public val before: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", "bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", "bank_account", listener = listener)
    }

    /**
     * Only transactions of active accounts before the date count, the same active filter that
     * selectBankOpeningTotal and selectBankAccountBalances use.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-23241237, """
        |SELECT CAST(COALESCE(SUM(bt.amount_cents), 0) AS INTEGER) FROM bank_transaction bt JOIN bank_account ba ON ba.id = bt.bank_account_id
        |WHERE ba.company_id = ? AND ba.active = 1 AND bt.booking_date < ?
        """.trimMargin(), mapper, 2) {
      bindString(0, companyId)
      bindString(1, before.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
    }

    override fun toString(): String = "tax.sq:selectBankNetBefore"
  }

  private inner class SelectBankOpeningTotalQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1688309763, """
        |SELECT CAST(COALESCE(SUM(opening_balance_cents), 0) AS INTEGER) FROM bank_account WHERE company_id = ? AND active = 1
        """.trimMargin(), mapper, 1) {
      bindString(0, companyId)
    }

    override fun toString(): String = "tax.sq:selectBankOpeningTotal"
  }

  private inner class CountOpenItemsQuery<out T : Any>(
    public val companyId: String,
    public val partyType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("open_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("open_item", listener = listener)
    }

    /**
     * OPEN, PARTIALLY_PAID and OVERDUE count as open, and every other status is left out.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1815013888, """
        |SELECT COUNT(*) FROM open_item
        |WHERE company_id = ? AND party_type = ? AND status IN ('OPEN', 'PARTIALLY_PAID', 'OVERDUE')
        """.trimMargin(), mapper, 2) {
      bindString(0, companyId)
      bindString(1, partyType)
    }

    override fun toString(): String = "tax.sq:countOpenItems"
  }

  private inner class CountOverdueOpenItemsQuery<out T : Any>(
    public val companyId: String,
    public val partyType: String,
    public val asOf: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("open_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("open_item", listener = listener)
    }

    /**
     * Shares the status list with CountOpenItemsQuery and only adds conditions, so this count
     * never exceeds countOpenItems for the same party type.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(939816236, """
        |SELECT COUNT(*) FROM open_item
        |WHERE company_id = ? AND party_type = ? AND status IN ('OPEN', 'PARTIALLY_PAID', 'OVERDUE')
        |  AND due_date IS NOT NULL AND julianday(due_date) < julianday(?)
        """.trimMargin(), mapper, 3) {
      bindString(0, companyId)
      bindString(1, partyType)
      // asOf is bound as given, without an adapter, so its format must be one that julianday
      // understands.
      bindString(2, asOf)
    }

    override fun toString(): String = "tax.sq:countOverdueOpenItems"
  }

  private inner class CountDraftInvoicesQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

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
     * Uses the same filter as SelectFirstRecurringDueQuery, so a non-zero count means
     * selectFirstRecurringDue returns a row.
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
     * payment_status != 'CANCELLED' also drops rows whose payment_status is NULL, since that
     * comparison yields NULL.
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

  private inner class SelectDatevLinesQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("journal_entry", "journal_entry_line", "account", "tax_code",
          "sales_document", "incoming_invoice", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", "account", "tax_code",
          "sales_document", "incoming_invoice", listener = listener)
    }

    /**
     * created_at is used only for ordering and is not selected. datev_bu_key comes from the tax
     * code and is NULL for lines without one, because the tax code join is a LEFT JOIN.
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
   * Listens on address as well, since a changed billing address changes the exported row.
   */
  private inner class SelectDatevCustomersQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", "address", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", "address", listener = listener)
    }

    /**
     * The address is reached through billing_address_id. Customers without one still appear, with
     * NULL address columns.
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

    override fun toString(): String = "tax.sq:selectDatevSuppliers"
  }

  // Inner query classes that run the tax-related lookups (DATEV documents, draft invoices,
  // recurring templates, e-invoice errors and the last bank import).

  private inner class SelectDatevDocumentForEntryQuery<out T : Any>(
    public val companyId: String,
    public val entryId: String,
    public val sourceType: String,
    public val sourceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("document", "document_link", "incoming_invoice", "expense",
          listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("document", "document_link", "incoming_invoice", "expense",
          listener = listener)
    }

    /**
     * Six of the eight placeholders repeat sourceType and sourceId. The first pair feeds the
     * document_link branch, and the second and third pairs gate the incoming-invoice and expense
     * branches, where ? = 'INCOMING_INVOICE' switches a branch off entirely for other source
     * types. UNION removes duplicate ids, and ORDER BY d.id with LIMIT 1 makes the choice
     * repeatable.
     */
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
      // Bind order follows the placeholders from top to bottom, so the pairs must stay interleaved
      // as type, then id.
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
     * Orders by issue_date descending with the smaller id on ties, and returns at most one row.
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
     * next_run_date <= ? is a text comparison against asOf encoded with the recurring template
     * adapter, the same test CountRecurringDueQuery uses.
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
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("bank_import", "bank_account", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("bank_import", "bank_account", listener = listener)
    }

    /**
     * The newest imported_at wins across every account of the company. With no id tie-breaker, two
     * imports with the same timestamp may come back in either order.
     */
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

  // Row readers: each maps one cursor row, in the column order of its query, onto the mapper.

  private fun <T : Any> selectTaxSettingsRow(
    mapper: (String, Long, Long?, Long) -> T,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
  )

  private fun <T : Any> selectDatevPersonAccountsRow(
    mapper: (String, String, String, String) -> T,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
  )

  /**
   * status_changed_at goes through InstantAdapter only when the column is not NULL, so an unset
   * timestamp reaches the mapper as null. The other six columns are read with !!.
   */
  private fun <T : Any> selectTaxPeriodRow(
    mapper: (String, String, String, Long, Long, String, Instant?) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(InstantAdapter::decode),
  )

  /**
   * Has the same column layout as selectTaxPeriodRow, because all three period queries select the
   * same seven columns in the same order.
   */
  private fun <T : Any> selectTaxPeriodsByCompanyRow(
    mapper: (String, String, String, Long, Long, String, Instant?) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(InstantAdapter::decode),
  )

  private fun <T : Any> selectTaxPeriodsByYearRow(
    mapper: (String, String, String, Long, Long, String, Instant?) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)?.let(InstantAdapter::decode),
  )

  /**
   * generated_at at column 4 is decoded with InstantAdapter and read with !!, while period_id and
   * hash stay nullable.
   */
  private fun <T : Any> selectReportSnapshotsByCompanyRow(
    mapper: (String, String, String, String?, Instant, String, String?) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      InstantAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5)!!,
      cursor.getString(6),
  )

  private fun <T : Any> selectLatestSnapshotForPeriodRow(
    mapper: (String, String, String, String?, Instant, String, String?) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      InstantAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5)!!,
      cursor.getString(6),
  )

  private fun <T : Any> selectEntriesMissingTaxCodeRow(
    mapper: (String, LocalDate, String, String?) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
  )

  private fun <T : Any> selectSalesVatCheckRow(
    mapper: (String, LocalDate, String, String?, String, Money, Long) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      MoneyCentsAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)!!,
  )

  private fun <T : Any> selectIncomingVatCheckRow(
    mapper: (String, LocalDate, String, String?, Money, Long, Long) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      MoneyCentsAdapter.decode(cursor.getLong(4)!!),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
  )

  private fun <T : Any> selectVatEntriesOutsidePeriodRow(
    mapper: (String, LocalDate, LocalDate, String, String?) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      LocalDateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4),
  )

  private fun <T : Any> selectEntriesWithoutDocumentRow(
    mapper: (String, LocalDate, String, String?, Long) -> T,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
  )

  /**
   * Column 1 is the line position as a Long and column 3 the booking date, so this order differs
   * from the other line readers, which start with the entry. Debit and credit at 15 and 16 become
   * Money.
   */
  private fun <T : Any> selectVatLinesRow(
    mapper: FunctionN<T>,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      LocalDateAdapter.decode(cursor.getString(3)!!),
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
      MoneyCentsAdapter.decode(cursor.getLong(15)!!),
      MoneyCentsAdapter.decode(cursor.getLong(16)!!),
      cursor.getString(17)!!,
      cursor.getString(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
      cursor.getLong(21),
      cursor.getString(22),
  )

  /**
   * Columns 7 to 10 come from account through an inner join and are read with !!. document_date at
   * 2 is also read with !!, so an entry without one stops the mapping.
   */
  private fun <T : Any> selectPlLinesRow(
    mapper: FunctionN<T>,
    @Suppress("UNUSED_PARAMETER") queries: TaxQueries,
    cursor: SqlCursor,
  ): T = mapper(
      cursor.getString(0)!!,
      LocalDateAdapter.decode(cursor.getString(1)!!),
      LocalDateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      MoneyCentsAdapter.decode(cursor.getLong(15)!!),
      MoneyCentsAdapter.decode(cursor.getLong(16)!!),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)!!,
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
  )

  /**
   * COUNT(*) always yields one non-NULL row, so each of these count readers can read column 0 with
   * !!.
   */
  private fun countUnmatchedBankTransactionsRow(cursor: SqlCursor): Long = cursor.getLong(0)!!

  private fun countAllUnmatchedBankTransactionsRow(cursor: SqlCursor): Long = cursor.getLong(0)!!

  private fun countUnbookedReceiptsRow(cursor: SqlCursor): Long = cursor.getLong(0)!!

  private fun countAllUnbookedReceiptsRow(cursor: SqlCursor): Long = cursor.getLong(0)!!

  private fun countLowConfidenceReceiptsRow(cursor: SqlCursor): Long = cursor.getLong(0)!!

  private fun countDraftEntriesInPeriodRow(cursor: SqlCursor): Long = cursor.getLong(0)!!

  private fun selectForeignSupplierDomesticVatRow(cursor: SqlCursor): String = cursor.getString(0)!!
}
