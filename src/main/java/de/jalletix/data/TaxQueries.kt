package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import de.jalletix.core.money.Money
import kotlin.jvm.functions.FunctionN
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * The adapters convert the stored columns to and from types such as Instant, LocalDate and Money.
 * Extending TransacterImpl lets callers wrap several of these queries in one transaction on the
 * same driver.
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
   * Each query comes in two forms: one takes a mapper and one builds the default row class. The
   * mapper's type is bounded by Any, so a row can never map to null. Returning a Query means
   * nothing runs until the caller executes or observes it.
   */
  public fun <T : Any> selectTaxSettings(company_id: String, mapper: (
    company_id: String,
    skr: Long,
    fiscal_year_start_month: Long,
    fiscal_year_start_day: Long,
  ) -> T): Query<T> = SelectTaxSettingsQuery(company_id) { cursor ->
    selectTaxSettingsRow(mapper, cursor)
  }

  /**
   * The constructor reference is matched to the mapper's parameters by position. The parameter
   * order of Tax_settings must stay company_id, skr, fiscal_year_start_month,
   * fiscal_year_start_day, or values of the same type will silently swap.
   */
  public fun selectTaxSettings(company_id: String): Query<Tax_settings> = selectTaxSettings(company_id,
      ::Tax_settings)

  public fun <T : Any> selectDatevPersonAccounts(company_id: String, mapper: (
    company_id: String,
    business_partner_id: String,
    person_name: String,
    debitor_account: String,
  ) -> T): Query<T> = SelectDatevPersonAccountsQuery(company_id) { cursor ->
    selectDatevPersonAccountsRow(mapper, cursor)
  }

  public fun selectDatevPersonAccounts(company_id: String): Query<Datev_person_account> =
      selectDatevPersonAccounts(company_id, ::Datev_person_account)

  /**
   * The row reader receives this so that it can use the adapters for columns like closed_at.
   * closed_at is nullable, so a period that was never closed still maps.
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
      closed_at: Instant?,
    ) -> T,
  ): Query<T> = SelectTaxPeriodQuery(company_id, period_type, year, period_number) { cursor ->
    selectTaxPeriodRow(mapper, this, cursor)
  }

  public fun selectTaxPeriod(
    company_id: String,
    period_type: String,
    year: Long,
    period_number: Long,
  ): Query<Tax_period> = selectTaxPeriod(company_id, period_type, year, period_number,
      ::Tax_period)

  public fun <T : Any> selectTaxPeriodsByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    period_type: String,
    year: Long,
    period_number: Long,
    status: String,
    closed_at: Instant?,
  ) -> T): Query<T> = SelectTaxPeriodsByCompanyQuery(company_id) { cursor ->
    selectTaxPeriodsByCompanyRow(mapper, this, cursor)
  }

  public fun selectTaxPeriodsByCompany(company_id: String): Query<Tax_period> =
      selectTaxPeriodsByCompany(company_id, ::Tax_period)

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
      closed_at: Instant?,
    ) -> T,
  ): Query<T> = SelectTaxPeriodsByYearQuery(company_id, year) { cursor ->
    selectTaxPeriodsByYearRow(mapper, this, cursor)
  }

  public fun selectTaxPeriodsByYear(company_id: String, year: Long): Query<Tax_period> =
      selectTaxPeriodsByYear(company_id, year, ::Tax_period)

  public fun <T : Any> selectReportSnapshotsByCompany(
    company_id: String,
    report_type: String,
    mapper: (
      id: String,
      company_id: String,
      report_type: String,
      period_id: String?,
      generated_at: Instant,
      content_hash: String,
      payload_json: String,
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
   * period_id is nullable here and is passed through to the query unchanged. Callers can therefore
   * ask about a snapshot that has no period as well as one tied to a given period.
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
      content_hash: String,
      payload_json: String,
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
   * The mapper receives each row's values as one positional vararg list. Its arity and argument
   * types are therefore checked only at runtime, so a mapper written for a different column count
   * or order fails only when a row is read.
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
   * The count queries return one Long per execution. The "All" variants take only the company,
   * with no date range.
   */
  public fun countUnmatchedBankTransactions(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Long> = CountUnmatchedBankTransactionsQuery(companyId, from, to) { cursor ->
    countUnmatchedBankTransactionsRow(cursor)
  }

  public fun countAllUnmatchedBankTransactions(companyId: String): Query<Long> =
      CountAllUnmatchedBankTransactionsQuery(companyId) { cursor ->
    countAllUnmatchedBankTransactionsRow(cursor)
  }

  /**
   * Unlike countUnmatchedBankTransactions, both bounds here are nullable. Either bound may be
   * passed as null rather than a date.
   */
  public fun countUnbookedReceipts(
    companyId: String,
    from: LocalDate?,
    to: LocalDate?,
  ): Query<Long> = CountUnbookedReceiptsQuery(companyId, from, to) { cursor ->
    countUnbookedReceiptsRow(cursor)
  }

  public fun countAllUnbookedReceipts(companyId: String): Query<Long> =
      CountAllUnbookedReceiptsQuery(companyId) { cursor ->
    countAllUnbookedReceiptsRow(cursor)
  }

  public fun countLowConfidenceReceipts(companyId: String): Query<Long> =
      CountLowConfidenceReceiptsQuery(companyId) { cursor ->
    countLowConfidenceReceiptsRow(cursor)
  }

  public fun <T : Any> selectEntriesMissingTaxCode(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      id: String,
      effective_date: LocalDate,
      description: String,
      debit_account: String,
    ) -> T,
  ): Query<T> = SelectEntriesMissingTaxCodeQuery(companyId, from, to) { cursor ->
    selectEntriesMissingTaxCodeRow(mapper, this, cursor)
  }

  /**
   * The lambda forwards the four columns positionally into the row class. Reordering the mapper's
   * parameters or the class's constructor must be done in both places together.
   */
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
   * Columns such as buyer_vat_id may be null, while total_net is always read through the Money
   * adapter. Count is a Long column delivered alongside each row's other values.
   */
  public fun <T : Any> selectSalesVatCheck(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      id: String,
      issue_date: LocalDate,
      status: String,
      buyer_country: String,
      buyer_vat_id: String?,
      total_net: Money,
      count: Long,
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

  public fun <T : Any> selectIncomingVatCheck(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      id: String,
      issue_date: LocalDate,
      supplier_country: String,
      supplier_vat_id: String?,
      total_net: Money,
      count: Long,
      reverse_charge_entry: Long?,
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

  public fun selectForeignSupplierDomesticVat(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<String> = SelectForeignSupplierDomesticVatQuery(companyId, from, to) { cursor ->
    selectForeignSupplierDomesticVatRow(cursor)
  }

  public fun <T : Any> selectVatEntriesOutsidePeriod(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      id: String,
      effective_date: LocalDate,
      due_date: LocalDate,
      description: String,
      type: String,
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

  public fun countDraftEntriesInPeriod(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Long> = CountDraftEntriesInPeriodQuery(companyId, from, to) { cursor ->
    countDraftEntriesInPeriodRow(cursor)
  }

  public fun <T : Any> selectEntriesWithoutDocument(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      id: String,
      effective_date: LocalDate,
      description: String,
      type: String,
      lines: Long,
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
   * This query is offered only with a FunctionN mapper, so callers supply the row type themselves.
   * The same runtime-only arity check as selectVatLines applies here.
   */
  public fun <T : Any> selectPlLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: FunctionN<T>,
  ): Query<T> = SelectPlLinesQuery(companyId, from, to) { cursor ->
    selectPlLinesRow(mapper, this, cursor)
  }

}
