/*
 * Wraps each SQL statement of the sales queries in a typed Kotlin call over a SqlDriver. Every
 * read has two entry points. One is generic and takes a mapper over column values that are already
 * decoded. The other is an overload that passes that mapper a lambda building the row class. The
 * generic form returns a private inner Query object that keeps the bound arguments, runs its SQL
 * only when the caller executes it, and registers listeners on the table it reads. Every write
 * binds its arguments by position, runs driver.execute, reports the touched tables through
 * notifyQueries and returns the driver's count of affected rows. Several writes match only rows
 * still in DRAFT, so a count of 0 is how a caller learns that the status guard refused the change.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import kotlin.collections.Collection
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Typed read and write access to sales_document, sales_line, invoice_tax_summary,
 * recurring_template, dunning_level_config and payment_allocation, plus the kind of a catalog item.
 * Money columns are stored as Long cents, dates, instants, rates and decimals as strings; the
 * supplied adapters convert them both ways. Every write notifies the tables it changed, so live
 * queries on them run again. customerAdapter is handed in by the database but no query here reads
 * the customer table.
 */
public class SalesQueries(
  driver: SqlDriver,
  private val sales_documentAdapter: Sales_document.Adapter,
  private val sales_lineAdapter: Sales_line.Adapter,
  private val invoice_tax_summaryAdapter: Invoice_tax_summary.Adapter,
  private val recurring_templateAdapter: Recurring_template.Adapter,
  private val dunning_level_configAdapter: Dunning_level_config.Adapter,
  private val payment_allocationAdapter: Payment_allocation.Adapter,
  @Suppress("unused") private val customerAdapter: Customer.Adapter,
) : TransacterImpl(driver) {
  /**
   * Quotes (ANGEBOT) issued from issue_date to issue_date_, both days included, counted and
   * summed per status. TOTAL gives 0.0 rather than NULL, as a floating-point value.
   */
  public fun <T : Any> quoteStatsInRange(
    company_id: String,
    issue_date: LocalDate,
    issue_date_: LocalDate,
    mapper: (
      status: String,
      cnt: Long,
      total_cents: Double,
    ) -> T,
  ): Query<T> = QuoteStatsInRangeQuery(company_id, issue_date, issue_date_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)!!
    )
  }

  /**
   * Convenience form: hands the generic overload a lambda that packs the three columns into a
   * QuoteStatsInRange row. Example: two SENT quotes of 10000 and 2500 cents in the range give one
   * row (SENT, 2, 12500.0). A status with no quote in the range gets no row at all rather than a
   * zero row, because the rows come from GROUP BY over existing documents.
   */
  public fun quoteStatsInRange(
    company_id: String,
    issue_date: LocalDate,
    issue_date_: LocalDate,
  ): Query<QuoteStatsInRange> = quoteStatsInRange(company_id, issue_date, issue_date_) {
      // total_cents arrives as a Double because TOTAL yields a floating-point value. Turning it
      // back into whole cents needs a rounding step, and sums beyond 2^53 cents can no longer be
      // represented exactly.
      status, cnt, total_cents ->
    QuoteStatsInRange(
      status,
      cnt,
      total_cents
    )
  }

  /**
   * Every non-draft payment request of an order. Cancelled ones stay in: their Storno credit
   * notes net them out.
   */
  public fun <T : Any> selectAbschlaegeForOrder(parent_order_id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ) -> T): Query<T> = SelectAbschlaegeForOrderQuery(parent_order_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Builds full Sales_document rows for the order's ABSCHLAGSRECHNUNG documents. Rows come ordered
   * by issue_date, then created_at, then id, so two documents issued on the same day keep their
   * creation order and id settles any remaining tie.
   */
  public fun selectAbschlaegeForOrder(
    parent_order_id: String,
  ): Query<Sales_document> = selectAbschlaegeForOrder(parent_order_id) {
      // parent_order_id_ carries the underscore so the lambda parameter does not shadow the
      // function parameter parent_order_id. The value passed on is the row's own column, which the
      // WHERE clause makes equal to the argument for every row returned.
      id, company_id, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id_,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id_,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Calling this only creates the Query; the SQL runs when the caller executes it, for example
   * with executeAsList, or when a listener reruns it. Rows are the document's allocations,
   * earliest allocated_at first, with id breaking ties. A NULL in a required column (id, document,
   * amount, allocated_at or payment_type) makes the matching !! throw while that row is mapped.
   */
  public fun <T : Any> selectAllocationsByDocument(sales_document_id: String, mapper: (
    id: String,
    sales_document_id: String,
    bank_transaction_id: String?,
    amount_cents: Money,
    allocated_at: Instant,
    payment_type: String,
    manual_note: String?,
  ) -> T): Query<T> = SelectAllocationsByDocumentQuery(sales_document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      payment_allocationAdapter.amount_centsAdapter.decode(cursor.getLong(3)!!),
      payment_allocationAdapter.allocated_atAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Convenience form returning Payment_allocation rows in the same order. An unknown document id
   * gives an empty list, not an error.
   */
  public fun selectAllocationsByDocument(
    sales_document_id: String,
  ): Query<Payment_allocation> = selectAllocationsByDocument(sales_document_id) {
      // The trailing underscore on sales_document_id_ keeps it apart from the outer parameter.
      // amount_cents is already a decoded Money here, not the raw Long read from the cursor.
      id, sales_document_id_, bank_transaction_id, amount_cents, allocated_at, payment_type,
      manual_note ->
    Payment_allocation(
      id,
      sales_document_id_,
      bank_transaction_id,
      amount_cents,
      allocated_at,
      payment_type,
      manual_note
    )
  }

  /**
   * Signed sum in cents: refunds and reversals are negative rows. 0 when there is none.
   */
  public fun selectAllocationsSumByDocument(sales_document_id: String): Query<Long> =
      SelectAllocationsSumByDocumentQuery(sales_document_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The item_type of a catalog item: SERVICE or PRODUCT.
   */
  public fun selectCatalogItemKind(id: String): Query<String> =
      SelectCatalogItemKindQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Lists a company's drafts, most recently updated first, with id DESC ordering drafts that share
   * an updated_at. updated_at is compared as its encoded text, so this matches time order only
   * when the adapter's encoding sorts like the instants. As in every Sales_document reader, each
   * !! turns a NULL in a required column into a NullPointerException during mapping, so the schema
   * and these mappers must agree on which columns may be NULL.
   */
  public fun <T : Any> selectDraftSalesDocuments(company_id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ) -> T): Query<T> = SelectDraftSalesDocumentsQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form mapping every draft to Sales_document. The query listens on sales_document as
   * a whole, so inserting, updating, finalizing or deleting any sales document through this class
   * reruns a live draft list, even one held for another company.
   */
  public fun selectDraftSalesDocuments(
    company_id: String,
  ): Query<Sales_document> = selectDraftSalesDocuments(company_id) {
      // company_id_ is the renamed column value; for every row it equals the argument. The 42
      // values are handed to Sales_document in the order of the SELECT list.
      id, company_id_, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id_,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Returns a company's dunning levels ordered by level, lowest first, so a caller can read them
   * from the first level up. interest_percent is optional and decoded only when the column is not
   * NULL; level and days_after_due come back as plain Longs without an adapter.
   */
  public fun <T : Any> selectDunningLevelConfigsByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    level: Long,
    name: String,
    fee_cents: Money,
    interest_percent: Decimal?,
    days_after_due: Long,
    text_template_id: String?,
  ) -> T): Query<T> = SelectDunningLevelConfigsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      dunning_level_configAdapter.fee_centsAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5)?.let { dunning_level_configAdapter.interest_percentAdapter.decode(it) },
      cursor.getLong(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Convenience form building Dunning_level_config rows. The list is empty when the company has no
   * level configured.
   */
  public fun selectDunningLevelConfigsByCompany(
    company_id: String,
  ): Query<Dunning_level_config> = selectDunningLevelConfigsByCompany(company_id) {
      // company_id_ is renamed to avoid shadowing the function parameter. fee_cents is already a
      // decoded Money at this point, and interest_percent a Decimal or null.
      id, company_id_, level, name, fee_cents, interest_percent, days_after_due, text_template_id ->
    Dunning_level_config(
      id,
      company_id_,
      level,
      name,
      fee_cents,
      interest_percent,
      days_after_due,
      text_template_id
    )
  }

  /**
   * Lists the GUTSCHRIFT documents whose corrects_document_id points at the given document. Drafts
   * are skipped, every other status is kept, and rows come oldest first by issue_date, created_at
   * and id. A document with no credit note yields an empty list.
   */
  public fun <T : Any> selectFinalizedCreditNotesFor(corrects_document_id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ) -> T): Query<T> = SelectFinalizedCreditNotesForQuery(corrects_document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form. Each row is a full Sales_document, so a caller can, for example, sum
   * grand_total_cents over the returned list without a second query.
   */
  public fun selectFinalizedCreditNotesFor(
    corrects_document_id: String,
  ): Query<Sales_document> = selectFinalizedCreditNotesFor(corrects_document_id) {
      // corrects_document_id_ is the row's own corrects_document_id column, equal to the argument
      // for each row returned.
      id, company_id, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id_, parent_order_id,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id_,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Reads a document's lines by position. rowid settles equal positions and normally follows
   * insertion order. quantity and unit_price are decoded from text, so they carry whatever
   * precision their adapters keep. discount_percent, discount_amount_cents and vat_rate are
   * optional and stay null when the column is NULL, and item_kind is plain text passed on as
   * stored.
   */
  public fun <T : Any> selectLinesByDocument(sales_document_id: String, mapper: (
    id: String,
    sales_document_id: String,
    position: Long,
    catalog_item_id: String?,
    line_type: String,
    name: String,
    description: String?,
    quantity: Quantity,
    unit_code: String?,
    unit_price: UnitPrice,
    discount_percent: Decimal?,
    discount_amount_cents: Money?,
    net_cents: Money,
    vat_category: String?,
    vat_rate: VatRate?,
    tax_amount_cents: Money,
    gross_cents: Money,
    item_kind: String?,
  ) -> T): Query<T> = SelectLinesByDocumentQuery(sales_document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      sales_lineAdapter.quantityAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      sales_lineAdapter.unit_priceAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)?.let { sales_lineAdapter.discount_percentAdapter.decode(it) },
      cursor.getLong(11)?.let { sales_lineAdapter.discount_amount_centsAdapter.decode(it) },
      sales_lineAdapter.net_centsAdapter.decode(cursor.getLong(12)!!),
      cursor.getString(13),
      cursor.getString(14)?.let { sales_lineAdapter.vat_rateAdapter.decode(it) },
      sales_lineAdapter.tax_amount_centsAdapter.decode(cursor.getLong(15)!!),
      sales_lineAdapter.gross_centsAdapter.decode(cursor.getLong(16)!!),
      cursor.getString(17)
    )
  }

  /**
   * Convenience form producing Sales_line rows. An unknown document id gives an empty list, not an
   * error.
   */
  public fun selectLinesByDocument(
    sales_document_id: String,
  ): Query<Sales_line> = selectLinesByDocument(sales_document_id) {
      // The 18 parameters follow the SELECT column order, cursor index 0 to 17. sales_document_id_
      // is renamed to avoid shadowing the function parameter.
      id, sales_document_id_, position, catalog_item_id, line_type, name, description, quantity,
      unit_code, unit_price, discount_percent, discount_amount_cents, net_cents, vat_category,
      vat_rate, tax_amount_cents, gross_cents, item_kind ->
    Sales_line(
      id,
      sales_document_id_,
      position,
      catalog_item_id,
      line_type,
      name,
      description,
      quantity,
      unit_code,
      unit_price,
      discount_percent,
      discount_amount_cents,
      net_cents,
      vat_category,
      vat_rate,
      tax_amount_cents,
      gross_cents,
      item_kind
    )
  }

  /**
   * Final invoices of an order outside DRAFT and CANCELLED; sales_document_one_final_invoice_idx
   * allows at most one.
   */
  public fun <T : Any> selectLiveFinalInvoicesForOrder(parent_order_id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ) -> T): Query<T> = SelectLiveFinalInvoicesForOrderQuery(parent_order_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form. At most one row is expected, so executeAsOneOrNull gives the live final
   * invoice or null, whereas executeAsOne would throw when the order has none.
   */
  public fun selectLiveFinalInvoicesForOrder(
    parent_order_id: String,
  ): Query<Sales_document> = selectLiveFinalInvoicesForOrder(parent_order_id) {
      // This is the same 42-column mapping as in the other Sales_document readers; only
      // parent_order_id is renamed.
      id, company_id, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id_,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id_,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Lists every RECHNUNG, ABSCHLAGSRECHNUNG or SCHLUSSRECHNUNG of the order that is neither DRAFT
   * nor CANCELLED, oldest first by issue_date, created_at and id. Unlike selectAbschlaegeForOrder,
   * which keeps cancelled payment requests, this query leaves CANCELLED rows out.
   */
  public fun <T : Any> selectLiveInvoicesForOrder(parent_order_id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ) -> T): Query<T> = SelectLiveInvoicesForOrderQuery(parent_order_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form returning Sales_document rows for the same filter and order.
   */
  public fun selectLiveInvoicesForOrder(
    parent_order_id: String,
  ): Query<Sales_document> = selectLiveInvoicesForOrder(parent_order_id) {
      // parent_order_id_ is the renamed column. All 42 values go to Sales_document in the order of
      // the SELECT list.
      id, company_id, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id_,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id_,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Finalized invoices still unpaid whose due date lies before due_date (the day of the run).
   * The outstanding amount is not checked here; callers filter on it.
   */
  public fun <T : Any> selectOverdueInvoicesForDunning(
    company_id: String,
    due_date: LocalDate,
    mapper: (
      id: String,
      company_id: String,
      doc_type: String,
      status: String,
      number: String?,
      issue_date: LocalDate,
      service_period_from: LocalDate?,
      service_period_to: LocalDate?,
      due_date: LocalDate,
      valid_until: LocalDate?,
      customer_id: String?,
      currency: String,
      export_format: String,
      pdf_template: String?,
      buyer_reference: String?,
      leitweg_id: String?,
      subtotal_net_cents: Money,
      tax_total_cents: Money,
      grand_total_cents: Money,
      prepaid_cents: Money,
      due_payable_cents: Money,
      paid_cents: Money,
      source_document_id: String?,
      corrects_document_id: String?,
      parent_order_id: String?,
      billed_in_document_id: String?,
      dunning_level: Long?,
      dunning_fee_cents: Money?,
      recurring_template_id: String?,
      snapshot_json: String?,
      hash: String?,
      notes: String?,
      reason: String?,
      source_document_ids_json: String?,
      document_discount_percent: Decimal?,
      credited_cents: Money,
      storno_of_document_id: String?,
      created_at: Instant,
      updated_at: Instant,
      finalized_at: Instant?,
      sent_at: Instant?,
      sent_manually: Boolean,
    ) -> T,
  ): Query<T> = SelectOverdueInvoicesForDunningQuery(company_id, due_date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      sales_documentAdapter.due_dateAdapter.decode(cursor.getString(8)!!),
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Builds SelectOverdueInvoicesForDunning rather than Sales_document, because this query's mapper
   * hands over due_date as non-null LocalDate. That is sound because due_date < ? is never true
   * for a NULL due date, so such rows never reach the mapper. Rows come ordered by due_date and
   * then number, so the oldest debts are first.
   */
  public fun selectOverdueInvoicesForDunning(
    company_id: String,
    due_date: LocalDate,
  ): Query<SelectOverdueInvoicesForDunning> = selectOverdueInvoicesForDunning(company_id, due_date) {
      // due_date_ is the invoice's own due date, always earlier than the argument. The cutoff
      // argument itself is not stored in the row.
      id, company_id_, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date_, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    SelectOverdueInvoicesForDunning(
      id,
      company_id_,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date_,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Lists all of a company's templates, active or not, sorted by name with id breaking ties
   * between equal names. active is read with getBoolean from the stored integer.
   * sales_document_template_json and interval come back as raw text, so parsing them is left to
   * the caller.
   */
  public fun <T : Any> selectRecurringTemplatesByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    name: String,
    sales_document_template_json: String,
    interval: String,
    next_run_date: LocalDate,
    active: Boolean,
    last_generated_document_id: String?,
  ) -> T): Query<T> = SelectRecurringTemplatesByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      recurring_templateAdapter.next_run_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getBoolean(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Convenience form returning Recurring_template rows.
   */
  public fun selectRecurringTemplatesByCompany(
    company_id: String,
  ): Query<Recurring_template> = selectRecurringTemplatesByCompany(company_id) {
      // company_id_ is renamed to avoid shadowing. The remaining values pass through unchanged;
      // only next_run_date was decoded by an adapter.
      id, company_id_, name, sales_document_template_json, interval, next_run_date, active,
      last_generated_document_id ->
    Recurring_template(
      id,
      company_id_,
      name,
      sales_document_template_json,
      interval,
      next_run_date,
      active,
      last_generated_document_id
    )
  }

  /**
   * Active templates due on or before next_run_date, so missed runs are included.
   */
  public fun <T : Any> selectRecurringTemplatesDue(
    company_id: String,
    next_run_date: LocalDate,
    mapper: (
      id: String,
      company_id: String,
      name: String,
      sales_document_template_json: String,
      interval: String,
      next_run_date: LocalDate,
      active: Boolean,
      last_generated_document_id: String?,
    ) -> T,
  ): Query<T> = SelectRecurringTemplatesDueQuery(company_id, next_run_date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      recurring_templateAdapter.next_run_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getBoolean(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Convenience form. Rows come ordered by next_run_date and then name, so the template that has
   * waited longest comes first. Example: with the run day as argument, templates due three days
   * earlier and on the run day both come back, in that order, and one due the next day does not.
   */
  public fun selectRecurringTemplatesDue(
    company_id: String,
    next_run_date: LocalDate,
  ): Query<Recurring_template> = selectRecurringTemplatesDue(company_id, next_run_date) {
      // next_run_date_ is the template's stored date, which for every row is on or before the
      // argument.
      id, company_id_, name, sales_document_template_json, interval, next_run_date_, active,
      last_generated_document_id ->
    Recurring_template(
      id,
      company_id_,
      name,
      sales_document_template_json,
      interval,
      next_run_date_,
      active,
      last_generated_document_id
    )
  }

  /**
   * Looks up one document by id. An unknown id gives an empty result: executeAsOneOrNull then
   * returns null, and executeAsOne throws.
   */
  public fun <T : Any> selectSalesDocumentById(id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ) -> T): Query<T> = SelectSalesDocumentByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form returning Sales_document.
   */
  public fun selectSalesDocumentById(
    id: String,
  ): Query<Sales_document> = selectSalesDocumentById(id) {
      // The row's id is bound to id_ here, since id already names the function parameter. The
      // remaining 41 names match the columns.
      id_, company_id, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id_,
      company_id,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Finds a document by company, type and number. number may be NULL in the table, and NULL never
   * equals a bound value in SQL, so a document whose number is NULL is never found this way.
   */
  public fun <T : Any> selectSalesDocumentByNumber(
    company_id: String,
    doc_type: String,
    number: String,
    mapper: (
      id: String,
      company_id: String,
      doc_type: String,
      status: String,
      number: String?,
      issue_date: LocalDate,
      service_period_from: LocalDate?,
      service_period_to: LocalDate?,
      due_date: LocalDate?,
      valid_until: LocalDate?,
      customer_id: String?,
      currency: String,
      export_format: String,
      pdf_template: String?,
      buyer_reference: String?,
      leitweg_id: String?,
      subtotal_net_cents: Money,
      tax_total_cents: Money,
      grand_total_cents: Money,
      prepaid_cents: Money,
      due_payable_cents: Money,
      paid_cents: Money,
      source_document_id: String?,
      corrects_document_id: String?,
      parent_order_id: String?,
      billed_in_document_id: String?,
      dunning_level: Long?,
      dunning_fee_cents: Money?,
      recurring_template_id: String?,
      snapshot_json: String?,
      hash: String?,
      notes: String?,
      reason: String?,
      source_document_ids_json: String?,
      document_discount_percent: Decimal?,
      credited_cents: Money,
      storno_of_document_id: String?,
      created_at: Instant,
      updated_at: Instant,
      finalized_at: Instant?,
      sent_at: Instant?,
      sent_manually: Boolean,
    ) -> T,
  ): Query<T> = SelectSalesDocumentByNumberQuery(company_id, doc_type, number) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form. The same number under another doc_type or another company is a different
   * document and does not match.
   */
  public fun selectSalesDocumentByNumber(
    company_id: String,
    doc_type: String,
    number: String,
  ): Query<Sales_document> = selectSalesDocumentByNumber(company_id, doc_type, number) {
      // company_id_, doc_type_ and number_ are renamed because all three also name function
      // parameters.
      id, company_id_, doc_type_, status, number_, issue_date, service_period_from,
      service_period_to, due_date, valid_until, customer_id, currency, export_format, pdf_template,
      buyer_reference, leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents,
      prepaid_cents, due_payable_cents, paid_cents, source_document_id, corrects_document_id,
      parent_order_id, billed_in_document_id, dunning_level, dunning_fee_cents,
      recurring_template_id, snapshot_json, hash, notes, reason, source_document_ids_json,
      document_discount_percent, credited_cents, storno_of_document_id, created_at, updated_at,
      finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id_,
      doc_type_,
      status,
      number_,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Lists one document type of a company, newest first: issue_date DESC, then created_at DESC,
   * then id DESC. Dates and instants are compared as their encoded text, so this order matches
   * time order only when the adapters encode sortably.
   */
  public fun <T : Any> selectSalesDocumentsByCompanyAndType(
    company_id: String,
    doc_type: String,
    mapper: (
      id: String,
      company_id: String,
      doc_type: String,
      status: String,
      number: String?,
      issue_date: LocalDate,
      service_period_from: LocalDate?,
      service_period_to: LocalDate?,
      due_date: LocalDate?,
      valid_until: LocalDate?,
      customer_id: String?,
      currency: String,
      export_format: String,
      pdf_template: String?,
      buyer_reference: String?,
      leitweg_id: String?,
      subtotal_net_cents: Money,
      tax_total_cents: Money,
      grand_total_cents: Money,
      prepaid_cents: Money,
      due_payable_cents: Money,
      paid_cents: Money,
      source_document_id: String?,
      corrects_document_id: String?,
      parent_order_id: String?,
      billed_in_document_id: String?,
      dunning_level: Long?,
      dunning_fee_cents: Money?,
      recurring_template_id: String?,
      snapshot_json: String?,
      hash: String?,
      notes: String?,
      reason: String?,
      source_document_ids_json: String?,
      document_discount_percent: Decimal?,
      credited_cents: Money,
      storno_of_document_id: String?,
      created_at: Instant,
      updated_at: Instant,
      finalized_at: Instant?,
      sent_at: Instant?,
      sent_manually: Boolean,
    ) -> T,
  ): Query<T> = SelectSalesDocumentsByCompanyAndTypeQuery(company_id, doc_type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form returning Sales_document rows. For several types at once,
   * selectSalesDocumentsByCompanyAndTypes applies the same ordering.
   */
  public fun selectSalesDocumentsByCompanyAndType(
    company_id: String,
    doc_type: String,
  ): Query<Sales_document> = selectSalesDocumentsByCompanyAndType(company_id, doc_type) {
      // company_id_ and doc_type_ are renamed; the other 40 values pass through unchanged.
      id, company_id_, doc_type_, status, number, issue_date, service_period_from,
      service_period_to, due_date, valid_until, customer_id, currency, export_format, pdf_template,
      buyer_reference, leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents,
      prepaid_cents, due_payable_cents, paid_cents, source_document_id, corrects_document_id,
      parent_order_id, billed_in_document_id, dunning_level, dunning_fee_cents,
      recurring_template_id, snapshot_json, hash, notes, reason, source_document_ids_json,
      document_discount_percent, credited_cents, storno_of_document_id, created_at, updated_at,
      finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id_,
      doc_type_,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Same filter as the single-type query, but with a collection of types. The collection is
   * iterated when binding, so its iteration order decides which placeholder gets which value. A
   * duplicate only adds a redundant placeholder and does not change the result. An empty
   * collection yields an IN () list, which SQLite treats as matching nothing, so the result is
   * empty.
   */
  public fun <T : Any> selectSalesDocumentsByCompanyAndTypes(
    company_id: String,
    doc_type: Collection<String>,
    mapper: (
      id: String,
      company_id: String,
      doc_type: String,
      status: String,
      number: String?,
      issue_date: LocalDate,
      service_period_from: LocalDate?,
      service_period_to: LocalDate?,
      due_date: LocalDate?,
      valid_until: LocalDate?,
      customer_id: String?,
      currency: String,
      export_format: String,
      pdf_template: String?,
      buyer_reference: String?,
      leitweg_id: String?,
      subtotal_net_cents: Money,
      tax_total_cents: Money,
      grand_total_cents: Money,
      prepaid_cents: Money,
      due_payable_cents: Money,
      paid_cents: Money,
      source_document_id: String?,
      corrects_document_id: String?,
      parent_order_id: String?,
      billed_in_document_id: String?,
      dunning_level: Long?,
      dunning_fee_cents: Money?,
      recurring_template_id: String?,
      snapshot_json: String?,
      hash: String?,
      notes: String?,
      reason: String?,
      source_document_ids_json: String?,
      document_discount_percent: Decimal?,
      credited_cents: Money,
      storno_of_document_id: String?,
      created_at: Instant,
      updated_at: Instant,
      finalized_at: Instant?,
      sent_at: Instant?,
      sent_manually: Boolean,
    ) -> T,
  ): Query<T> = SelectSalesDocumentsByCompanyAndTypesQuery(company_id, doc_type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form returning Sales_document rows, newest first.
   */
  public fun selectSalesDocumentsByCompanyAndTypes(
    company_id: String,
    doc_type: Collection<String>,
  ): Query<Sales_document> = selectSalesDocumentsByCompanyAndTypes(company_id, doc_type) {
      // company_id_ and doc_type_ hold the row's own values; doc_type_ is always one of the
      // requested types.
      id, company_id_, doc_type_, status, number, issue_date, service_period_from,
      service_period_to, due_date, valid_until, customer_id, currency, export_format, pdf_template,
      buyer_reference, leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents,
      prepaid_cents, due_payable_cents, paid_cents, source_document_id, corrects_document_id,
      parent_order_id, billed_in_document_id, dunning_level, dunning_fee_cents,
      recurring_template_id, snapshot_json, hash, notes, reason, source_document_ids_json,
      document_discount_percent, credited_cents, storno_of_document_id, created_at, updated_at,
      finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id_,
      doc_type_,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Lists every document of an order in any type and any status, drafts and cancelled ones
   * included, oldest first by issue_date, created_at and id.
   */
  public fun <T : Any> selectSalesDocumentsByParentOrder(parent_order_id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ) -> T): Query<T> = SelectSalesDocumentsByParentOrderQuery(parent_order_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form returning Sales_document rows.
   */
  public fun selectSalesDocumentsByParentOrder(
    parent_order_id: String,
  ): Query<Sales_document> = selectSalesDocumentsByParentOrder(parent_order_id) {
      // parent_order_id_ is renamed to avoid shadowing the function parameter.
      id, company_id, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id_,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id_,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Narrows an order's documents to one doc_type, with every status included. Asked for
   * ABSCHLAGSRECHNUNG, it also returns drafts, which selectAbschlaegeForOrder leaves out.
   */
  public fun <T : Any> selectSalesDocumentsByParentOrderAndType(
    parent_order_id: String,
    doc_type: String,
    mapper: (
      id: String,
      company_id: String,
      doc_type: String,
      status: String,
      number: String?,
      issue_date: LocalDate,
      service_period_from: LocalDate?,
      service_period_to: LocalDate?,
      due_date: LocalDate?,
      valid_until: LocalDate?,
      customer_id: String?,
      currency: String,
      export_format: String,
      pdf_template: String?,
      buyer_reference: String?,
      leitweg_id: String?,
      subtotal_net_cents: Money,
      tax_total_cents: Money,
      grand_total_cents: Money,
      prepaid_cents: Money,
      due_payable_cents: Money,
      paid_cents: Money,
      source_document_id: String?,
      corrects_document_id: String?,
      parent_order_id: String?,
      billed_in_document_id: String?,
      dunning_level: Long?,
      dunning_fee_cents: Money?,
      recurring_template_id: String?,
      snapshot_json: String?,
      hash: String?,
      notes: String?,
      reason: String?,
      source_document_ids_json: String?,
      document_discount_percent: Decimal?,
      credited_cents: Money,
      storno_of_document_id: String?,
      created_at: Instant,
      updated_at: Instant,
      finalized_at: Instant?,
      sent_at: Instant?,
      sent_manually: Boolean,
    ) -> T,
  ): Query<T> = SelectSalesDocumentsByParentOrderAndTypeQuery(parent_order_id, doc_type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form returning Sales_document rows.
   */
  public fun selectSalesDocumentsByParentOrderAndType(
    parent_order_id: String,
    doc_type: String,
  ): Query<Sales_document> = selectSalesDocumentsByParentOrderAndType(parent_order_id, doc_type) {
      // doc_type_ and parent_order_id_ are both renamed because they repeat function parameter
      // names.
      id, company_id, doc_type_, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id_,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id,
      doc_type_,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id_,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Lists the documents whose source_document_id equals the given id, in any status, oldest first.
   * A document no other row points at yields an empty list.
   */
  public fun <T : Any> selectSalesDocumentsBySource(source_document_id: String, mapper: (
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ) -> T): Query<T> = SelectSalesDocumentsBySourceQuery(source_document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form returning Sales_document rows.
   */
  public fun selectSalesDocumentsBySource(
    source_document_id: String,
  ): Query<Sales_document> = selectSalesDocumentsBySource(source_document_id) {
      // source_document_id_ is renamed. source_document_ids_json is a different column and passes
      // through untouched as raw text.
      id, company_id, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id_, corrects_document_id, parent_order_id,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id_,
      corrects_document_id,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Rows come back in the order they were written.
   */
  public fun <T : Any> selectTaxSummaryByDocument(sales_document_id: String, mapper: (
    id: String,
    sales_document_id: String,
    vat_category: String,
    vat_rate: VatRate,
    net_basis_cents: Money,
    vat_amount_cents: Money,
    exemption_reason: String?,
    tax_code: String?,
  ) -> T): Query<T> = SelectTaxSummaryByDocumentQuery(sales_document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      invoice_tax_summaryAdapter.vat_rateAdapter.decode(cursor.getString(3)!!),
      invoice_tax_summaryAdapter.net_basis_centsAdapter.decode(cursor.getLong(4)!!),
      invoice_tax_summaryAdapter.vat_amount_centsAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  /**
   * Convenience form returning Invoice_tax_summary rows.
   */
  public fun selectTaxSummaryByDocument(
    sales_document_id: String,
  ): Query<Invoice_tax_summary> = selectTaxSummaryByDocument(sales_document_id) {
      // sales_document_id_ is renamed. vat_rate and both amounts arrive already decoded by the
      // invoice_tax_summary adapters.
      id, sales_document_id_, vat_category, vat_rate, net_basis_cents, vat_amount_cents,
      exemption_reason, tax_code ->
    Invoice_tax_summary(
      id,
      sales_document_id_,
      vat_category,
      vat_rate,
      net_basis_cents,
      vat_amount_cents,
      exemption_reason,
      tax_code
    )
  }

  /**
   * Lists a customer's LIEFERSCHEIN documents that are neither DRAFT nor CANCELLED and have no
   * billed_in_document_id yet, oldest first. Once markDeliveryNotesBilled stores an invoice id on
   * a note, the note drops out of this list. Setting the field back to null brings the note back.
   */
  public fun <T : Any> selectUnbilledDeliveryNotesByCustomer(
    company_id: String,
    customer_id: String,
    mapper: (
      id: String,
      company_id: String,
      doc_type: String,
      status: String,
      number: String?,
      issue_date: LocalDate,
      service_period_from: LocalDate?,
      service_period_to: LocalDate?,
      due_date: LocalDate?,
      valid_until: LocalDate?,
      customer_id: String?,
      currency: String,
      export_format: String,
      pdf_template: String?,
      buyer_reference: String?,
      leitweg_id: String?,
      subtotal_net_cents: Money,
      tax_total_cents: Money,
      grand_total_cents: Money,
      prepaid_cents: Money,
      due_payable_cents: Money,
      paid_cents: Money,
      source_document_id: String?,
      corrects_document_id: String?,
      parent_order_id: String?,
      billed_in_document_id: String?,
      dunning_level: Long?,
      dunning_fee_cents: Money?,
      recurring_template_id: String?,
      snapshot_json: String?,
      hash: String?,
      notes: String?,
      reason: String?,
      source_document_ids_json: String?,
      document_discount_percent: Decimal?,
      credited_cents: Money,
      storno_of_document_id: String?,
      created_at: Instant,
      updated_at: Instant,
      finalized_at: Instant?,
      sent_at: Instant?,
      sent_manually: Boolean,
    ) -> T,
  ): Query<T> = SelectUnbilledDeliveryNotesByCustomerQuery(company_id, customer_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { sales_documentAdapter.service_period_fromAdapter.decode(it) },
      cursor.getString(7)?.let { sales_documentAdapter.service_period_toAdapter.decode(it) },
      cursor.getString(8)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
      cursor.getString(9)?.let { sales_documentAdapter.valid_untilAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(16)!!),
      sales_documentAdapter.tax_total_centsAdapter.decode(cursor.getLong(17)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(18)!!),
      sales_documentAdapter.prepaid_centsAdapter.decode(cursor.getLong(19)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(20)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(21)!!),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getLong(27)?.let { sales_documentAdapter.dunning_fee_centsAdapter.decode(it) },
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)?.let { sales_documentAdapter.document_discount_percentAdapter.decode(it) },
      sales_documentAdapter.credited_centsAdapter.decode(cursor.getLong(35)!!),
      cursor.getString(36),
      sales_documentAdapter.created_atAdapter.decode(cursor.getString(37)!!),
      sales_documentAdapter.updated_atAdapter.decode(cursor.getString(38)!!),
      cursor.getString(39)?.let { sales_documentAdapter.finalized_atAdapter.decode(it) },
      cursor.getString(40)?.let { sales_documentAdapter.sent_atAdapter.decode(it) },
      cursor.getBoolean(41)!!
    )
  }

  /**
   * Convenience form returning Sales_document rows.
   */
  public fun selectUnbilledDeliveryNotesByCustomer(
    company_id: String,
    customer_id: String,
  ): Query<Sales_document> = selectUnbilledDeliveryNotesByCustomer(company_id, customer_id) {
      // company_id_ and customer_id_ are renamed. customer_id stays nullable in the row type,
      // although the filter makes it equal to the argument here.
      id, company_id_, doc_type, status, number, issue_date, service_period_from, service_period_to,
      due_date, valid_until, customer_id_, currency, export_format, pdf_template, buyer_reference,
      leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents,
      due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id,
      billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json,
      hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents,
      storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually ->
    Sales_document(
      id,
      company_id_,
      doc_type,
      status,
      number,
      issue_date,
      service_period_from,
      service_period_to,
      due_date,
      valid_until,
      customer_id_,
      currency,
      export_format,
      pdf_template,
      buyer_reference,
      leitweg_id,
      subtotal_net_cents,
      tax_total_cents,
      grand_total_cents,
      prepaid_cents,
      due_payable_cents,
      paid_cents,
      source_document_id,
      corrects_document_id,
      parent_order_id,
      billed_in_document_id,
      dunning_level,
      dunning_fee_cents,
      recurring_template_id,
      snapshot_json,
      hash,
      notes,
      reason,
      source_document_ids_json,
      document_discount_percent,
      credited_cents,
      storno_of_document_id,
      created_at,
      updated_at,
      finalized_at,
      sent_at,
      sent_manually
    )
  }

  /**
   * Removes every line of one document and returns how many were deleted: 0 when the document had
   * none or does not exist. The SQL checks no document status; any status restriction has to come
   * from the caller.
   */
  public fun deleteLinesByDocument(sales_document_id: String): QueryResult<Long> {
    // The number passed to execute identifies this statement and is reused by notifyQueries below;
    // the driver may use it to cache the prepared statement. The final 1 is the number of
    // parameters the lambda binds.
    val result = driver.execute(1501243468, """DELETE FROM sales_line WHERE sales_document_id = ?""", 1) {
      // Parameter indexes start at 0 and follow the order of the ? placeholders.
      bindString(0, sales_document_id)
    }
    // In SQLDelight, notifyQueries inside a transaction records the tables and waits for the
    // transaction to end, counting each identifier once. Outside a transaction, listeners on
    // sales_line fire right away.
    notifyQueries(1501243468) { emit ->
      emit("sales_line")
    }
    // The returned QueryResult holds the driver's count of deleted rows.
    return result
  }

  /**
   * Removes all tax summary rows of one document and returns the count removed, 0 when there were
   * none. This is the step to run before writing a fresh set with insertInvoiceTaxSummary, which
   * never replaces rows.
   */
  public fun deleteTaxSummaryByDocument(sales_document_id: String): QueryResult<Long> {
    // The statement identifier and the parameter count 1 are passed as in the other writes; only
    // the document id is bound.
    val result = driver.execute(531414514, """DELETE FROM invoice_tax_summary WHERE sales_document_id = ?""", 1) {
      // Binds the document id as the single positional parameter.
      bindString(0, sales_document_id)
    }
    // Only invoice_tax_summary is emitted, so live selectTaxSummaryByDocument queries rerun while
    // queries on sales_document are left alone.
    notifyQueries(531414514) { emit ->
      emit("invoice_tax_summary")
    }
    // The result is the number of summary rows removed.
    return result
  }

  /**
   * Only a draft is deleted; any other status leaves the row and returns 0. Lines and tax
   * summary go with it through ON DELETE CASCADE where foreign keys are enforced.
   */
  public fun deleteSalesDocumentDraft(id: String): QueryResult<Long> {
    // The status = 'DRAFT' condition is part of the SQL itself, so the guard holds even when a
    // caller did not check the status first. The id is the only bound value.
    val result = driver.execute(80344159, """DELETE FROM sales_document WHERE id = ? AND status = 'DRAFT'""", 1) {
      // Binds the id; the status literal needs no parameter.
      bindString(0, id)
    }
    // The notification runs whatever the result, so listeners can rerun even when the guard
    // matched no row and nothing changed.
    notifyQueries(80344159) { emit ->
      emit("sales_document")
      // sales_line and invoice_tax_summary are emitted along with sales_document, so live queries
      // on a draft's lines and tax rows rerun after a delete that removes them too.
      emit("sales_line")
      // Without this emit, a live selectTaxSummaryByDocument could keep showing rows of a deleted
      // draft.
      emit("invoice_tax_summary")
    }
    // A result of 0 means that the id was unknown or that the document was no longer a draft; the
    // two cases are not told apart here.
    return result
  }

  /**
   * Freezes a draft in one UPDATE. A document that has left DRAFT is not matched, so a second
   * finalize changes no row and returns 0.
   */
  public fun finalizeSalesDocument(
    status: String,
    number: String?,
    snapshot_json: String?,
    hash: String?,
    finalized_at: Instant?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // The new status comes from the caller and is not checked; the WHERE clause only requires the
    // current status to be DRAFT. Bind indexes follow the placeholders: the six SET values first,
    // then id at index 6.
    val result = driver.execute(-859384497, """UPDATE sales_document SET status = ?, number = ?, snapshot_json = ?, hash = ?, finalized_at = ?, updated_at = ? WHERE id = ? AND status = 'DRAFT'""", 7) {
      // Whatever status string is passed becomes the row's status; the DRAFT literal only guards
      // the row's current status.
      bindString(0, status)
      // number may be null and then binds SQL NULL, which leaves the document unreachable through
      // selectSalesDocumentByNumber.
      bindString(1, number)
      // snapshot_json and hash are stored as given text; nothing here derives one from the other.
      bindString(2, snapshot_json)
      bindString(3, hash)
      // A null finalized_at binds NULL; otherwise the adapter encodes the instant to text.
      bindString(4, finalized_at?.let { sales_documentAdapter.finalized_atAdapter.encode(it) })
      // updated_at is always written, encoded with the same adapter the readers decode it with.
      bindString(5, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      // id is bound last because it belongs to the WHERE clause, after every SET placeholder.
      bindString(6, id)
    }
    // Listeners on sales_document fire even when the guard matched no row.
    notifyQueries(-859384497) { emit ->
      emit("sales_document")
    }
    // Check this count before using the new number or hash, since 0 means nothing was stored.
    return result
  }

  /**
   * Adds one dunning level row for a company. level, days_after_due and the optional interest and
   * text template are stored as given, with no lookup here for an existing level of the same
   * number. A constraint violation in the table would surface as an exception from the driver.
   */
  public fun insertDunningLevelConfig(
    id: String,
    company_id: String,
    level: Long,
    name: String,
    fee_cents: Money,
    interest_percent: Decimal?,
    days_after_due: Long,
    text_template_id: String?,
  ): QueryResult<Long> {
    // trimMargin strips the indentation and the leading | characters, so the driver receives plain
    // two-line SQL. The 8 is the number of placeholders bound below.
    val result = driver.execute(335736136, """
    |INSERT INTO dunning_level_config (id, company_id, level, name, fee_cents, interest_percent, days_after_due, text_template_id)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
      // Index 0 is id, matching the first column in the INSERT list.
      bindString(0, id)
      bindString(1, company_id)
      // level and, further down, days_after_due are plain Longs bound without an adapter.
      bindLong(2, level)
      bindString(3, name)
      // fee_cents goes through its adapter to a Long of cents; for example, a fee of 5.00 is
      // stored as 500.
      bindLong(4, dunning_level_configAdapter.fee_centsAdapter.encode(fee_cents))
      // interest_percent is optional: null binds NULL, and otherwise the decimal is stored as text
      // through its adapter.
      bindString(5, interest_percent?.let { dunning_level_configAdapter.interest_percentAdapter.encode(it) })
      bindLong(6, days_after_due)
      // text_template_id may be null and then binds NULL.
      bindString(7, text_template_id)
    }
    // Only dunning_level_config is emitted, so live selectDunningLevelConfigsByCompany queries
    // rerun.
    notifyQueries(335736136) { emit ->
      emit("dunning_level_config")
    }
    // The result is the number of inserted rows, 1 on success.
    return result
  }

  /**
   * Adds one tax summary row for a document. Nothing here removes older rows, so writing a new set
   * of summaries means calling deleteTaxSummaryByDocument first; otherwise old and new rows both
   * remain.
   */
  public fun insertInvoiceTaxSummary(
    id: String,
    sales_document_id: String,
    vat_category: String,
    vat_rate: VatRate,
    net_basis_cents: Money,
    vat_amount_cents: Money,
    exemption_reason: String?,
    tax_code: String?,
  ): QueryResult<Long> {
    // Eight columns and eight placeholders, bound in the same order below.
    val result = driver.execute(780382165, """
    |INSERT INTO invoice_tax_summary (id, sales_document_id, vat_category, vat_rate, net_basis_cents, vat_amount_cents, exemption_reason, tax_code)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
      // id and sales_document_id take the first two positions, as in the column list.
      bindString(0, id)
      bindString(1, sales_document_id)
      // vat_category is plain required text.
      bindString(2, vat_category)
      // vat_rate is required here, unlike on sales_line, and is encoded to text through its
      // adapter.
      bindString(3, invoice_tax_summaryAdapter.vat_rateAdapter.encode(vat_rate))
      // The two amounts become Long cents; for example, a net basis of 100.00 at 19 % is stored as
      // 10000 and the tax as 1900.
      bindLong(4, invoice_tax_summaryAdapter.net_basis_centsAdapter.encode(net_basis_cents))
      // vat_amount_cents is stored as passed; nothing checks it against net_basis_cents and the
      // rate.
      bindLong(5, invoice_tax_summaryAdapter.vat_amount_centsAdapter.encode(vat_amount_cents))
      // exemption_reason and tax_code may be null and then bind NULL.
      bindString(6, exemption_reason)
      bindString(7, tax_code)
    }
    // Only invoice_tax_summary is emitted; the document's own tax_total_cents is not changed by
    // this insert.
    notifyQueries(780382165) { emit ->
      emit("invoice_tax_summary")
    }
    // The result is the number of inserted rows.
    return result
  }

  /**
   * paid_at is stored as allocated_at and correction_reason as manual_note, the names its
   * callers use.
   */
  public fun insertPaymentAllocation(
    id: String,
    sales_document_id: String,
    bank_transaction_id: String?,
    amount_cents: Money,
    paid_at: Instant,
    payment_type: String,
    correction_reason: String?,
  ): QueryResult<Long> {
    // Binding is positional: index 4 fills allocated_at and index 6 fills manual_note, whatever
    // the Kotlin parameters are called. Seven columns, seven placeholders.
    val result = driver.execute(-1789633837, """
    |INSERT INTO payment_allocation (id, sales_document_id, bank_transaction_id, amount_cents, allocated_at, payment_type, manual_note)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
      // The allocation id and its document id fill the first two columns.
      bindString(0, id)
      bindString(1, sales_document_id)
      // bank_transaction_id may be null and then binds NULL.
      bindString(2, bank_transaction_id)
      // The signed Long written here is what selectAllocationsSumByDocument adds up; for example,
      // rows of 5000 and -2000 sum to 3000.
      bindLong(3, payment_allocationAdapter.amount_centsAdapter.encode(amount_cents))
      // The instant is encoded to text; selectAllocationsByDocument sorts on this text.
      bindString(4, payment_allocationAdapter.allocated_atAdapter.encode(paid_at))
      bindString(5, payment_type)
      // A null correction_reason leaves manual_note NULL.
      bindString(6, correction_reason)
    }
    // Only payment_allocation is emitted. The document's paid_cents is a separate column that only
    // updateSalesDocumentPayment or updateSalesDocumentSettlement write; this insert leaves it
    // unchanged.
    notifyQueries(-1789633837) { emit ->
      emit("payment_allocation")
    }
    // The result is the number of inserted rows.
    return result
  }

  /**
   * Adds a template. active is bound as a boolean, which SQLDelight stores as 1 or 0; that matches
   * the active = 1 filter of selectRecurringTemplatesDue.
   */
  public fun insertRecurringTemplate(
    id: String,
    company_id: String,
    name: String,
    sales_document_template_json: String,
    interval: String,
    next_run_date: LocalDate,
    active: Boolean,
    last_generated_document_id: String?,
  ): QueryResult<Long> {
    // Eight placeholders. interval and sales_document_template_json are plain text, stored without
    // an adapter.
    val result = driver.execute(938819012, """
    |INSERT INTO recurring_template (id, company_id, name, sales_document_template_json, interval, next_run_date, active, last_generated_document_id)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
      bindString(0, id)
      bindString(1, company_id)
      bindString(2, name)
      // The template JSON is stored verbatim; nothing here checks that it parses.
      bindString(3, sales_document_template_json)
      bindString(4, interval)
      // next_run_date is encoded to text. selectRecurringTemplatesDue compares that text with <=,
      // so the encoding has to sort like the dates.
      bindString(5, recurring_templateAdapter.next_run_dateAdapter.encode(next_run_date))
      // true is stored as 1 and false as 0.
      bindBoolean(6, active)
      // last_generated_document_id may be null and then binds NULL.
      bindString(7, last_generated_document_id)
    }
    // Only recurring_template is emitted.
    notifyQueries(938819012) { emit ->
      emit("recurring_template")
    }
    // The result is the number of inserted rows.
    return result
  }

  /**
   * Writes a complete sales_document row in one INSERT, covering all 42 columns, with no default
   * left to the table. Totals and paid and credited cents are stored exactly as passed; nothing
   * here recomputes them from lines.
   */
  public fun insertSalesDocument(
    id: String,
    company_id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    paid_cents: Money,
    source_document_id: String?,
    corrects_document_id: String?,
    parent_order_id: String?,
    billed_in_document_id: String?,
    dunning_level: Long?,
    dunning_fee_cents: Money?,
    recurring_template_id: String?,
    snapshot_json: String?,
    hash: String?,
    notes: String?,
    reason: String?,
    source_document_ids_json: String?,
    document_discount_percent: Decimal?,
    credited_cents: Money,
    storno_of_document_id: String?,
    created_at: Instant,
    updated_at: Instant,
    finalized_at: Instant?,
    sent_at: Instant?,
    sent_manually: Boolean,
  ): QueryResult<Long> {
    // Column list, placeholders and bind indexes follow the same order as the readers' SELECT
    // lists, so index n names the same column for writing and reading. Adding a column means
    // changing all of them, plus the mappers, together.
    val result = driver.execute(-2129679340, """
    |INSERT INTO sales_document (id, company_id, doc_type, status, number, issue_date, service_period_from, service_period_to, due_date, valid_until, customer_id, currency, export_format, pdf_template, buyer_reference, leitweg_id, subtotal_net_cents, tax_total_cents, grand_total_cents, prepaid_cents, due_payable_cents, paid_cents, source_document_id, corrects_document_id, parent_order_id, billed_in_document_id, dunning_level, dunning_fee_cents, recurring_template_id, snapshot_json, hash, notes, reason, source_document_ids_json, document_discount_percent, credited_cents, storno_of_document_id, created_at, updated_at, finalized_at, sent_at, sent_manually)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 42) {
      // Indexes 0 to 4 are id, company_id, doc_type, status and number, as in the column list.
      bindString(0, id)
      bindString(1, company_id)
      bindString(2, doc_type)
      // status is stored as given; a document can be inserted in any status, not only DRAFT.
      bindString(3, status)
      // number may be null; a row whose number is NULL cannot be found with
      // selectSalesDocumentByNumber.
      bindString(4, number)
      // issue_date is required. The four optional dates that follow are encoded only when present
      // and bind NULL otherwise.
      bindString(5, sales_documentAdapter.issue_dateAdapter.encode(issue_date))
      bindString(6, service_period_from?.let { sales_documentAdapter.service_period_fromAdapter.encode(it) })
      bindString(7, service_period_to?.let { sales_documentAdapter.service_period_toAdapter.encode(it) })
      bindString(8, due_date?.let { sales_documentAdapter.due_dateAdapter.encode(it) })
      bindString(9, valid_until?.let { sales_documentAdapter.valid_untilAdapter.encode(it) })
      // customer_id may be null and then binds NULL.
      bindString(10, customer_id)
      bindString(11, currency)
      bindString(12, export_format)
      bindString(13, pdf_template)
      bindString(14, buyer_reference)
      bindString(15, leitweg_id)
      // Each Money value goes through its own column adapter to Long cents.
      bindLong(16, sales_documentAdapter.subtotal_net_centsAdapter.encode(subtotal_net_cents))
      bindLong(17, sales_documentAdapter.tax_total_centsAdapter.encode(tax_total_cents))
      bindLong(18, sales_documentAdapter.grand_total_centsAdapter.encode(grand_total_cents))
      bindLong(19, sales_documentAdapter.prepaid_centsAdapter.encode(prepaid_cents))
      bindLong(20, sales_documentAdapter.due_payable_centsAdapter.encode(due_payable_cents))
      // paid_cents is written here on insert; afterwards only the payment and settlement updates
      // change it.
      bindLong(21, sales_documentAdapter.paid_centsAdapter.encode(paid_cents))
      // The four link columns, source, corrects, parent order and billed-in, are plain nullable
      // ids bound as text.
      bindString(22, source_document_id)
      bindString(23, corrects_document_id)
      bindString(24, parent_order_id)
      bindString(25, billed_in_document_id)
      // dunning_level binds a nullable Long directly, NULL when not set.
      bindLong(26, dunning_level)
      // dunning_fee_cents is optional money: null binds NULL, and otherwise it is encoded to
      // cents.
      bindLong(27, dunning_fee_cents?.let { sales_documentAdapter.dunning_fee_centsAdapter.encode(it) })
      bindString(28, recurring_template_id)
      bindString(29, snapshot_json)
      bindString(30, hash)
      bindString(31, notes)
      bindString(32, reason)
      bindString(33, source_document_ids_json)
      // document_discount_percent is a decimal stored as text; null binds NULL.
      bindString(34, document_discount_percent?.let { sales_documentAdapter.document_discount_percentAdapter.encode(it) })
      // credited_cents is required and encoded to cents, like the other totals.
      bindLong(35, sales_documentAdapter.credited_centsAdapter.encode(credited_cents))
      bindString(36, storno_of_document_id)
      // created_at and updated_at are both required; the readers sort on them as text.
      bindString(37, sales_documentAdapter.created_atAdapter.encode(created_at))
      bindString(38, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      // finalized_at and sent_at are optional instants encoded only when present.
      bindString(39, finalized_at?.let { sales_documentAdapter.finalized_atAdapter.encode(it) })
      bindString(40, sent_at?.let { sales_documentAdapter.sent_atAdapter.encode(it) })
      // sent_manually is required and stored as 1 or 0.
      bindBoolean(41, sent_manually)
    }
    // Only sales_document is emitted; lines and tax summaries are written by their own inserts.
    notifyQueries(-2129679340) { emit ->
      emit("sales_document")
    }
    // The result is the number of inserted rows.
    return result
  }

  /**
   * Adds one line. position is stored as given; lines sharing a position are kept apart in the
   * reader by its rowid tiebreak.
   */
  public fun insertSalesLine(
    id: String,
    sales_document_id: String,
    position: Long,
    catalog_item_id: String?,
    line_type: String,
    name: String,
    description: String?,
    quantity: Quantity,
    unit_code: String?,
    unit_price: UnitPrice,
    discount_percent: Decimal?,
    discount_amount_cents: Money?,
    net_cents: Money,
    vat_category: String?,
    vat_rate: VatRate?,
    tax_amount_cents: Money,
    gross_cents: Money,
    item_kind: String?,
  ): QueryResult<Long> {
    // 18 columns and 18 placeholders, in the same order selectLinesByDocument reads them.
    val result = driver.execute(-1745621139, """
    |INSERT INTO sales_line (id, sales_document_id, position, catalog_item_id, line_type, name, description, quantity, unit_code, unit_price, discount_percent, discount_amount_cents, net_cents, vat_category, vat_rate, tax_amount_cents, gross_cents, item_kind)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 18) {
      bindString(0, id)
      bindString(1, sales_document_id)
      // position is a plain Long without an adapter.
      bindLong(2, position)
      // catalog_item_id may be null and then binds NULL.
      bindString(3, catalog_item_id)
      bindString(4, line_type)
      bindString(5, name)
      bindString(6, description)
      // quantity and unit_price are stored as text through their adapters rather than as numeric
      // columns.
      bindString(7, sales_lineAdapter.quantityAdapter.encode(quantity))
      bindString(8, unit_code)
      bindString(9, sales_lineAdapter.unit_priceAdapter.encode(unit_price))
      // discount_percent is optional text; null binds NULL.
      bindString(10, discount_percent?.let { sales_lineAdapter.discount_percentAdapter.encode(it) })
      // discount_amount_cents is optional money: null binds NULL, and otherwise it is stored as
      // Long cents.
      bindLong(11, discount_amount_cents?.let { sales_lineAdapter.discount_amount_centsAdapter.encode(it) })
      // net_cents, tax_amount_cents and gross_cents are stored as passed, and nothing here checks
      // that net plus tax equals gross.
      bindLong(12, sales_lineAdapter.net_centsAdapter.encode(net_cents))
      bindString(13, vat_category)
      // vat_rate may be null on a line, unlike on a tax summary row.
      bindString(14, vat_rate?.let { sales_lineAdapter.vat_rateAdapter.encode(it) })
      bindLong(15, sales_lineAdapter.tax_amount_centsAdapter.encode(tax_amount_cents))
      bindLong(16, sales_lineAdapter.gross_centsAdapter.encode(gross_cents))
      // item_kind is free text stored as given.
      bindString(17, item_kind)
    }
    // Only sales_line is emitted; the document header totals stay as they were.
    notifyQueries(-1745621139) { emit ->
      emit("sales_line")
    }
    // The result is the number of inserted rows.
    return result
  }

  /**
   * Sets or clears the invoice a delivery note was billed in. The match is by id only, with no
   * check of doc_type or status. Passing null for billed_in_document_id makes the note appear
   * again in selectUnbilledDeliveryNotesByCustomer. Each call updates one document, so billing
   * several notes takes one call per note.
   */
  public fun markDeliveryNotesBilled(
    billed_in_document_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Three placeholders: the two SET values, then id.
    val result = driver.execute(926272876, """UPDATE sales_document SET billed_in_document_id = ?, updated_at = ? WHERE id = ?""", 3) {
      // A null here writes NULL, which the unbilled query tests with IS NULL.
      bindString(0, billed_in_document_id)
      // updated_at changes with every call, which moves the document in any list ordered by
      // updated_at.
      bindString(1, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    // Only sales_document is emitted.
    notifyQueries(926272876) { emit ->
      emit("sales_document")
    }
    // Returns 0 when no document has this id.
    return result
  }

  /**
   * Records a send by writing the given status, sent_at, sent_manually and updated_at for the id,
   * whatever status the document had before.
   */
  public fun markSalesDocumentSent(
    status: String,
    sent_at: Instant?,
    sent_manually: Boolean,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Five placeholders, with id last.
    val result = driver.execute(-1983892040, """UPDATE sales_document SET status = ?, sent_at = ?, sent_manually = ?, updated_at = ? WHERE id = ?""", 5) {
      // status is stored as given; there is no check of the current status.
      bindString(0, status)
      // A null sent_at binds NULL; otherwise the instant is encoded to text.
      bindString(1, sent_at?.let { sales_documentAdapter.sent_atAdapter.encode(it) })
      // sent_manually is stored as 1 or 0.
      bindBoolean(2, sent_manually)
      bindString(3, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      bindString(4, id)
    }
    // Only sales_document is emitted.
    notifyQueries(-1983892040) { emit ->
      emit("sales_document")
    }
    // Returns 0 for an unknown id.
    return result
  }

  /**
   * Switches a template on or off without touching its dates. A template switched back on while
   * its next_run_date lies in the past is due at once, because selectRecurringTemplatesDue uses
   * <=.
   */
  public fun setRecurringTemplateActive(active: Boolean, id: String): QueryResult<Long> {
    // Two placeholders: active, then id.
    val result = driver.execute(-726258987, """UPDATE recurring_template SET active = ? WHERE id = ?""", 2) {
      // active is bound as a boolean and stored as 1 or 0.
      bindBoolean(0, active)
      bindString(1, id)
    }
    // Only recurring_template is emitted.
    notifyQueries(-726258987) { emit ->
      emit("recurring_template")
    }
    // Returns 0 for an unknown id.
    return result
  }

  /**
   * Rewrites name, fee, interest and days of one level. id, company_id, level and text_template_id
   * keep their values.
   */
  public fun updateDunningLevelConfig(
    name: String,
    fee_cents: Money,
    interest_percent: Decimal?,
    days_after_due: Long,
    id: String,
  ): QueryResult<Long> {
    // Five placeholders, with id last.
    val result = driver.execute(646381400, """UPDATE dunning_level_config SET name = ?, fee_cents = ?, interest_percent = ?, days_after_due = ? WHERE id = ?""", 5) {
      bindString(0, name)
      // The fee is encoded to Long cents, as on insert.
      bindLong(1, dunning_level_configAdapter.fee_centsAdapter.encode(fee_cents))
      // A null interest_percent clears the column.
      bindString(2, interest_percent?.let { dunning_level_configAdapter.interest_percentAdapter.encode(it) })
      // days_after_due is bound as a plain Long.
      bindLong(3, days_after_due)
      bindString(4, id)
    }
    // Only dunning_level_config is emitted.
    notifyQueries(646381400) { emit ->
      emit("dunning_level_config")
    }
    // Returns 0 for an unknown id.
    return result
  }

  /**
   * Stores the next run date and the last generated document after a run. If the new next_run_date
   * does not move past the run day, the template stays due and the next
   * selectRecurringTemplatesDue call returns it again. Example: a template due on day D, run on
   * day D+40 and advanced by 30 days to D+30 is still due and comes back.
   */
  public fun updateRecurringTemplateAfterRun(
    next_run_date: LocalDate,
    last_generated_document_id: String?,
    id: String,
  ): QueryResult<Long> {
    // Three placeholders with id last; active is left unchanged.
    val result = driver.execute(-1448986397, """UPDATE recurring_template SET next_run_date = ?, last_generated_document_id = ? WHERE id = ?""", 3) {
      // The date is encoded with the same adapter the due query compares against.
      bindString(0, recurring_templateAdapter.next_run_dateAdapter.encode(next_run_date))
      // A null last_generated_document_id clears the previous link.
      bindString(1, last_generated_document_id)
      bindString(2, id)
    }
    // Only recurring_template is emitted.
    notifyQueries(-1448986397) { emit ->
      emit("recurring_template")
    }
    // Returns 0 for an unknown id.
    return result
  }

  /**
   * Only a draft's header is rewritten; a finalized document is not matched.
   */
  public fun updateSalesDocumentDraft(
    issue_date: LocalDate,
    service_period_from: LocalDate?,
    service_period_to: LocalDate?,
    due_date: LocalDate?,
    valid_until: LocalDate?,
    customer_id: String?,
    currency: String,
    export_format: String,
    pdf_template: String?,
    buyer_reference: String?,
    leitweg_id: String?,
    subtotal_net_cents: Money,
    tax_total_cents: Money,
    grand_total_cents: Money,
    prepaid_cents: Money,
    due_payable_cents: Money,
    notes: String?,
    document_discount_percent: Decimal?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Twenty placeholders: nineteen SET values, then id. status, number, paid_cents,
    // credited_cents, doc_type, company_id and the link columns are not in the SET list and keep
    // their values.
    val result = driver.execute(-1972085763, """UPDATE sales_document SET issue_date = ?, service_period_from = ?, service_period_to = ?, due_date = ?, valid_until = ?, customer_id = ?, currency = ?, export_format = ?, pdf_template = ?, buyer_reference = ?, leitweg_id = ?, subtotal_net_cents = ?, tax_total_cents = ?, grand_total_cents = ?, prepaid_cents = ?, due_payable_cents = ?, notes = ?, document_discount_percent = ?, updated_at = ? WHERE id = ? AND status = 'DRAFT'""", 20) {
      // issue_date is required. The four optional dates are encoded only when non-null, so passing
      // null clears them.
      bindString(0, sales_documentAdapter.issue_dateAdapter.encode(issue_date))
      bindString(1, service_period_from?.let { sales_documentAdapter.service_period_fromAdapter.encode(it) })
      bindString(2, service_period_to?.let { sales_documentAdapter.service_period_toAdapter.encode(it) })
      bindString(3, due_date?.let { sales_documentAdapter.due_dateAdapter.encode(it) })
      bindString(4, valid_until?.let { sales_documentAdapter.valid_untilAdapter.encode(it) })
      // customer_id may be null, which clears the customer.
      bindString(5, customer_id)
      bindString(6, currency)
      bindString(7, export_format)
      bindString(8, pdf_template)
      bindString(9, buyer_reference)
      bindString(10, leitweg_id)
      // The stored totals are replaced by the values passed. Nothing here sums the lines, so lines
      // and totals agree only if the caller computed them together.
      bindLong(11, sales_documentAdapter.subtotal_net_centsAdapter.encode(subtotal_net_cents))
      bindLong(12, sales_documentAdapter.tax_total_centsAdapter.encode(tax_total_cents))
      bindLong(13, sales_documentAdapter.grand_total_centsAdapter.encode(grand_total_cents))
      bindLong(14, sales_documentAdapter.prepaid_centsAdapter.encode(prepaid_cents))
      // due_payable_cents is written as passed; it is not derived here from grand_total_cents and
      // prepaid_cents.
      bindLong(15, sales_documentAdapter.due_payable_centsAdapter.encode(due_payable_cents))
      // notes may be null and then clears the notes.
      bindString(16, notes)
      // A null value clears the document discount.
      bindString(17, document_discount_percent?.let { sales_documentAdapter.document_discount_percentAdapter.encode(it) })
      // updated_at is always written, even though the guard may match no row.
      bindString(18, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      // id is the last parameter, index 19.
      bindString(19, id)
    }
    // Listeners fire even when the DRAFT guard matched nothing.
    notifyQueries(-1972085763) { emit ->
      emit("sales_document")
    }
    // Returns 0 when the id is unknown or the document is no longer a draft.
    return result
  }

  /**
   * Writes paid_cents and status for one document by id, with no status guard. paid_cents replaces
   * the stored value rather than being added to it; selectAllocationsSumByDocument gives a total
   * in the same cents. Example: allocations of 6000 and 4000 on a 10000 invoice sum to 10000,
   * which is the figure to store here.
   */
  public fun updateSalesDocumentPayment(
    paid_cents: Money,
    status: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Four placeholders with id last. credited_cents is left alone, unlike in
    // updateSalesDocumentSettlement.
    val result = driver.execute(501935458, """UPDATE sales_document SET paid_cents = ?, status = ?, updated_at = ? WHERE id = ?""", 4) {
      // paid_cents is encoded to Long cents through its adapter.
      bindLong(0, sales_documentAdapter.paid_centsAdapter.encode(paid_cents))
      // status is stored as given; this code does not derive it from the amount.
      bindString(1, status)
      bindString(2, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      bindString(3, id)
    }
    // Only sales_document is emitted.
    notifyQueries(501935458) { emit ->
      emit("sales_document")
    }
    // Returns 0 for an unknown id.
    return result
  }

  /**
   * Sets or clears the free-text reason of any document by id; null clears it. updated_at is
   * written as well.
   */
  public fun updateSalesDocumentReason(
    reason: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Three placeholders, with id last.
    val result = driver.execute(-616301720, """UPDATE sales_document SET reason = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, reason)
      bindString(1, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    // Only sales_document is emitted.
    notifyQueries(-616301720) { emit ->
      emit("sales_document")
    }
    // Returns 0 for an unknown id.
    return result
  }

  /**
   * Writes paid cents, credited cents and status in one UPDATE, so a reader never sees one amount
   * changed without the other. Both amounts replace the stored values. Example: a 10000 invoice
   * with 4000 paid and a 6000 credit note is stored as paid 4000 and credited 6000. The status is
   * whatever the caller passes.
   */
  public fun updateSalesDocumentSettlement(
    paid_cents: Money,
    credited_cents: Money,
    status: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Five placeholders: paid_cents, credited_cents, status, updated_at, then id.
    val result = driver.execute(839106637, """UPDATE sales_document SET paid_cents = ?, credited_cents = ?, status = ?, updated_at = ? WHERE id = ?""", 5) {
      bindLong(0, sales_documentAdapter.paid_centsAdapter.encode(paid_cents))
      // credited_cents is encoded with its own adapter, as on insert.
      bindLong(1, sales_documentAdapter.credited_centsAdapter.encode(credited_cents))
      // status is stored unchecked.
      bindString(2, status)
      bindString(3, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      bindString(4, id)
    }
    // Only sales_document is emitted.
    notifyQueries(839106637) { emit ->
      emit("sales_document")
    }
    // Returns 0 for an unknown id.
    return result
  }

  /**
   * Sets the status of any document by id without a guard on the current status. Unlike
   * finalizeSalesDocument, it can change a finalized or cancelled document as well.
   */
  public fun updateSalesDocumentStatus(
    status: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Three placeholders, with id last.
    val result = driver.execute(-573818602, """UPDATE sales_document SET status = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, status)
      bindString(1, sales_documentAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    // Only sales_document is emitted.
    notifyQueries(-573818602) { emit ->
      emit("sales_document")
    }
    // Returns 0 for an unknown id.
    return result
  }

  /**
   * Holds the three bound arguments of one quoteStatsInRange call. Each execute binds them afresh,
   * so a live query reruns over the same range.
   */
  private inner class QuoteStatsInRangeQuery<out T : Any>(
    public val company_id: String,
    public val issue_date: LocalDate,
    public val issue_date_: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on sales_document as a whole. Any write that emits that table reruns the statistics,
     * whatever company or document type it touched.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    /**
     * Removes the listener from the same table it was added to.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * Both bounds are compared as encoded text, so the range is chronological only when the date
     * adapter sorts like the dates, as yyyy-MM-dd text does. The quote type is a literal in the
     * SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-504793189,
        """
    |SELECT status, COUNT(*) AS cnt, TOTAL(grand_total_cents) AS total_cents
    |FROM sales_document
    |WHERE company_id = ? AND doc_type = 'ANGEBOT' AND issue_date >= ? AND issue_date <= ?
    |GROUP BY status
    """.trimMargin(),
        mapper, 3) {
      // company_id fills the first placeholder.
      bindString(0, company_id)
      // The lower bound comes first, then the upper one; bounds passed the wrong way round give an
      // empty result rather than an error.
      bindString(1, sales_documentAdapter.issue_dateAdapter.encode(issue_date))
      bindString(2, sales_documentAdapter.issue_dateAdapter.encode(issue_date_))
    }

    /**
     * The label names the .sq file and query, and it is what appears when the Query is printed or
     * logged.
     */
    override fun toString(): String = "sales.sq:quoteStatsInRange"
  }

  /**
   * Keeps parent_order_id for the life of the Query, so a rerun after a notification reads the
   * same order.
   */
  private inner class SelectAbschlaegeForOrderQuery<out T : Any>(
    public val parent_order_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Reruns on any sales_document write, including writes to other orders.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * The type and status filters are literals in the SQL; only the order id is bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1467693938,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE parent_order_id = ? AND doc_type = 'ABSCHLAGSRECHNUNG' AND status != 'DRAFT'
    |ORDER BY issue_date, created_at, id
    """.trimMargin(),
        mapper, 1) {
      // The single bound parameter is the order id.
      bindString(0, parent_order_id)
    }

    override fun toString(): String = "sales.sq:selectAbschlaegeForOrder"
  }

  /**
   * Bound to one document id; the query listens only on payment_allocation.
   */
  private inner class SelectAllocationsByDocumentQuery<out T : Any>(
    public val sales_document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * A change to sales_document alone, such as updateSalesDocumentPayment, does not rerun this
     * query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("payment_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("payment_allocation", listener = listener)
    }

    /**
     * allocated_at orders the rows as encoded text, and id decides between equal instants.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-878573329,
        """SELECT payment_allocation.id, payment_allocation.sales_document_id, payment_allocation.bank_transaction_id, payment_allocation.amount_cents, payment_allocation.allocated_at, payment_allocation.payment_type, payment_allocation.manual_note FROM payment_allocation WHERE sales_document_id = ? ORDER BY allocated_at, id""",
        mapper, 1) {
      bindString(0, sales_document_id)
    }

    override fun toString(): String = "sales.sq:selectAllocationsByDocument"
  }

  /**
   * An aggregate without GROUP BY always returns exactly one row, so executeAsOne is valid even
   * when the document has no allocations.
   */
  private inner class SelectAllocationsSumByDocumentQuery<out T : Any>(
    public val sales_document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Reruns after insertPaymentAllocation, the only write here that emits payment_allocation.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("payment_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("payment_allocation", listener = listener)
    }

    /**
     * SQLite keeps SUM over integer cents an integer and raises an error instead of wrapping if it
     * overflows 64 bits. COALESCE turns the NULL of an empty set into 0, which keeps the !! in the
     * mapper from throwing.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-547492928,
        """SELECT COALESCE(SUM(amount_cents), 0) FROM payment_allocation WHERE sales_document_id = ?""",
        mapper, 1) {
      bindString(0, sales_document_id)
    }

    override fun toString(): String = "sales.sq:selectAllocationsSumByDocument"
  }

  /**
   * Reads a column of catalog_item, a table that none of this class's writes touch.
   */
  private inner class SelectCatalogItemKindQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on catalog_item, so it reruns only when some write emits that table; none in this
     * class does.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("catalog_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("catalog_item", listener = listener)
    }

    /**
     * An unknown id yields no row, so executeAsOne would throw and executeAsOneOrNull returns
     * null. The mapper's !! only fails if item_type itself is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1207755158,
        """SELECT item_type FROM catalog_item WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "sales.sq:selectCatalogItemKind"
  }

  /**
   * Bound to one company; drafts of other companies never appear.
   */
  private inner class SelectDraftSalesDocumentsQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * status = 'DRAFT' is a literal in the SQL, so a finalized document drops out on the next
     * rerun after finalizeSalesDocument emits sales_document.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-787479561,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE company_id = ? AND status = 'DRAFT'
    |ORDER BY updated_at DESC, id DESC
    """.trimMargin(),
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "sales.sq:selectDraftSalesDocuments"
  }

  /**
   * Listens only on dunning_level_config, the table that insertDunningLevelConfig and
   * updateDunningLevelConfig emit.
   */
  private inner class SelectDunningLevelConfigsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("dunning_level_config", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("dunning_level_config", listener = listener)
    }

    /**
     * ORDER BY level alone leaves the order of two rows with the same level unspecified.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-226907138,
        """SELECT dunning_level_config.id, dunning_level_config.company_id, dunning_level_config.level, dunning_level_config.name, dunning_level_config.fee_cents, dunning_level_config.interest_percent, dunning_level_config.days_after_due, dunning_level_config.text_template_id FROM dunning_level_config WHERE company_id = ? ORDER BY level""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "sales.sq:selectDunningLevelConfigsByCompany"
  }

  /**
   * Bound to the id of the corrected document.
   */
  private inner class SelectFinalizedCreditNotesForQuery<out T : Any>(
    public val corrects_document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * status != 'DRAFT' keeps CANCELLED and every other non-draft status.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(245451249,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE corrects_document_id = ? AND doc_type = 'GUTSCHRIFT' AND status != 'DRAFT'
    |ORDER BY issue_date, created_at, id
    """.trimMargin(),
        mapper, 1) {
      bindString(0, corrects_document_id)
    }

    override fun toString(): String = "sales.sq:selectFinalizedCreditNotesFor"
  }

  /**
   * Listens only on sales_line, so an update to the document header alone does not rerun it.
   */
  private inner class SelectLinesByDocumentQuery<out T : Any>(
    public val sales_document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_line", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_line", listener = listener)
    }

    /**
     * rowid is SQLite's hidden row key and can be used in ORDER BY although it is not a declared
     * column.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-222966565,
        """SELECT sales_line.id, sales_line.sales_document_id, sales_line.position, sales_line.catalog_item_id, sales_line.line_type, sales_line.name, sales_line.description, sales_line.quantity, sales_line.unit_code, sales_line.unit_price, sales_line.discount_percent, sales_line.discount_amount_cents, sales_line.net_cents, sales_line.vat_category, sales_line.vat_rate, sales_line.tax_amount_cents, sales_line.gross_cents, sales_line.item_kind FROM sales_line WHERE sales_document_id = ? ORDER BY position, rowid""",
        mapper, 1) {
      bindString(0, sales_document_id)
    }

    override fun toString(): String = "sales.sq:selectLinesByDocument"
  }

  /**
   * Bound to one order id and listening on sales_document.
   */
  private inner class SelectLiveFinalInvoicesForOrderQuery<out T : Any>(
    public val parent_order_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * NOT IN ('DRAFT', 'CANCELLED') leaves every other status in, so a final invoice that is sent,
     * paid or overdue still counts as live.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1203380863,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE parent_order_id = ? AND doc_type = 'SCHLUSSRECHNUNG' AND status NOT IN ('DRAFT', 'CANCELLED')
    |ORDER BY issue_date, created_at, id
    """.trimMargin(),
        mapper, 1) {
      bindString(0, parent_order_id)
    }

    override fun toString(): String = "sales.sq:selectLiveFinalInvoicesForOrder"
  }

  /**
   * Bound to one order id; the query reruns on any sales_document write.
   */
  private inner class SelectLiveInvoicesForOrderQuery<out T : Any>(
    public val parent_order_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * Both the list of three invoice types and the two excluded statuses are literals, so adding a
     * type or a status means editing the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1340144019,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE parent_order_id = ? AND doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG') AND status NOT IN ('DRAFT', 'CANCELLED')
    |ORDER BY issue_date, created_at, id
    """.trimMargin(),
        mapper, 1) {
      bindString(0, parent_order_id)
    }

    override fun toString(): String = "sales.sq:selectLiveInvoicesForOrder"
  }

  /**
   * Holds the company and the cutoff date. A live query keeps the cutoff it was created with, so a
   * run on a later day needs a new Query with the new date.
   */
  private inner class SelectOverdueInvoicesForDunningQuery<out T : Any>(
    public val company_id: String,
    public val due_date: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * The status list is an allow-list, so any status outside these four, DRAFT and CANCELLED
     * among them, never appears. due_date < ? is strict: with day D as the cutoff, an invoice due
     * on day D is not returned yet and one due on D-1 is.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2022306008,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE company_id = ? AND doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG')
    |  AND status IN ('FINALIZED', 'SENT', 'PARTIALLY_PAID', 'OVERDUE') AND due_date < ?
    |ORDER BY due_date, number
    """.trimMargin(),
        mapper, 2) {
      bindString(0, company_id)
      // The cutoff is encoded by the due_date adapter, so it compares as the same kind of text as
      // the column.
      bindString(1, sales_documentAdapter.due_dateAdapter.encode(due_date))
    }

    override fun toString(): String = "sales.sq:selectOverdueInvoicesForDunning"
  }

  /**
   * Bound to one company and listening on recurring_template.
   */
  private inner class SelectRecurringTemplatesByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("recurring_template", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recurring_template", listener = listener)
    }

    /**
     * There is no active filter, so inactive templates are listed too.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-704279148,
        """SELECT recurring_template.id, recurring_template.company_id, recurring_template.name, recurring_template.sales_document_template_json, recurring_template.interval, recurring_template.next_run_date, recurring_template.active, recurring_template.last_generated_document_id FROM recurring_template WHERE company_id = ? ORDER BY name, id""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "sales.sq:selectRecurringTemplatesByCompany"
  }

  /**
   * Holds the company and the cutoff date; the cutoff stays fixed for the life of this Query.
   */
  private inner class SelectRecurringTemplatesDueQuery<out T : Any>(
    public val company_id: String,
    public val next_run_date: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("recurring_template", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("recurring_template", listener = listener)
    }

    /**
     * active = 1 matches the 1 that bindBoolean writes for true.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-765807134,
        """SELECT recurring_template.id, recurring_template.company_id, recurring_template.name, recurring_template.sales_document_template_json, recurring_template.interval, recurring_template.next_run_date, recurring_template.active, recurring_template.last_generated_document_id FROM recurring_template WHERE company_id = ? AND active = 1 AND next_run_date <= ? ORDER BY next_run_date, name""",
        mapper, 2) {
      bindString(0, company_id)
      bindString(1, recurring_templateAdapter.next_run_dateAdapter.encode(next_run_date))
    }

    override fun toString(): String = "sales.sq:selectRecurringTemplatesDue"
  }

  /**
   * Reruns on any sales_document write, not only on writes to this id.
   */
  private inner class SelectSalesDocumentByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * There is no ORDER BY; if several rows ever matched, executeAsOne would throw.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1599779293,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE id = ?
    """.trimMargin(),
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "sales.sq:selectSalesDocumentById"
  }

  /**
   * Holds company, type and number for the life of the Query.
   */
  private inner class SelectSalesDocumentByNumberQuery<out T : Any>(
    public val company_id: String,
    public val doc_type: String,
    public val number: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * All three filters are bound parameters. There is no ORDER BY, so if several rows matched,
     * their order would be unspecified.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(484857937,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE company_id = ? AND doc_type = ? AND number = ?
    """.trimMargin(),
        mapper, 3) {
      bindString(0, company_id)
      bindString(1, doc_type)
      bindString(2, number)
    }

    override fun toString(): String = "sales.sq:selectSalesDocumentByNumber"
  }

  /**
   * Holds company and type; reruns on any sales_document write.
   */
  private inner class SelectSalesDocumentsByCompanyAndTypeQuery<out T : Any>(
    public val company_id: String,
    public val doc_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * DESC on all three keys puts the newest issue date first and, among equal dates, the most
     * recently created document.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-504083795,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE company_id = ? AND doc_type = ?
    |ORDER BY issue_date DESC, created_at DESC, id DESC
    """.trimMargin(),
        mapper, 2) {
      bindString(0, company_id)
      bindString(1, doc_type)
    }

    override fun toString(): String = "sales.sq:selectSalesDocumentsByCompanyAndType"
  }

  /**
   * Keeps a reference to the collection as passed. Because execute reads it on every run, a
   * mutable collection changed after the Query was created changes the later reruns.
   */
  private inner class SelectSalesDocumentsByCompanyAndTypesQuery<out T : Any>(
    public val company_id: String,
    public val doc_type: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * The SQL text depends on the collection size, so it is built anew on each execute.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments gives one placeholder per type in parentheses; for example, three types
      // give (?,?,?) and zero give ().
      val doc_typeIndexes = createArguments(count = doc_type.size)
      // The identifier null tells the driver not to reuse a cached statement, since the text
      // varies with the count. The parameter count is 1 plus the number of types.
      return driver.executeQuery(null, """
      |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
      |WHERE company_id = ? AND doc_type IN $doc_typeIndexes
      |ORDER BY issue_date DESC, created_at DESC, id DESC
      """.trimMargin(), mapper, 1 + doc_type.size) {
        // parameterIndex walks the placeholders in order: 0 for company_id, then 1, 2, and so on
        // for the types.
        var parameterIndex = 0
        // The post-increment binds at the current index and then moves on.
        bindString(parameterIndex++, company_id)
        // doc_type_ is the loop variable; the underscore keeps it from shadowing the collection
        // property doc_type.
        for (doc_type_ in doc_type) {
          bindString(parameterIndex++, doc_type_)
        }
      }
    }

    override fun toString(): String = "sales.sq:selectSalesDocumentsByCompanyAndTypes"
  }

  /**
   * Holds the order id and listens on sales_document.
   */
  private inner class SelectSalesDocumentsByParentOrderQuery<out T : Any>(
    public val parent_order_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * There is no type or status filter; only the order id narrows the rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-999248085,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE parent_order_id = ?
    |ORDER BY issue_date, created_at, id
    """.trimMargin(),
        mapper, 1) {
      bindString(0, parent_order_id)
    }

    override fun toString(): String = "sales.sq:selectSalesDocumentsByParentOrder"
  }

  /**
   * Holds the order id and the type.
   */
  private inner class SelectSalesDocumentsByParentOrderAndTypeQuery<out T : Any>(
    public val parent_order_id: String,
    public val doc_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * Both the order id and the type are bound parameters, in that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-303936506,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE parent_order_id = ? AND doc_type = ?
    |ORDER BY issue_date, created_at, id
    """.trimMargin(),
        mapper, 2) {
      bindString(0, parent_order_id)
      bindString(1, doc_type)
    }

    override fun toString(): String = "sales.sq:selectSalesDocumentsByParentOrderAndType"
  }

  /**
   * Holds the source document id.
   */
  private inner class SelectSalesDocumentsBySourceQuery<out T : Any>(
    public val source_document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * Rows whose source_document_id is NULL never match the bound id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(946437460,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE source_document_id = ?
    |ORDER BY issue_date, created_at, id
    """.trimMargin(),
        mapper, 1) {
      bindString(0, source_document_id)
    }

    override fun toString(): String = "sales.sq:selectSalesDocumentsBySource"
  }

  /**
   * Bound to one document id.
   */
  private inner class SelectTaxSummaryByDocumentQuery<out T : Any>(
    public val sales_document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on invoice_tax_summary, which deleteSalesDocumentDraft also emits.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("invoice_tax_summary", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("invoice_tax_summary", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(159226563,
        """SELECT invoice_tax_summary.id, invoice_tax_summary.sales_document_id, invoice_tax_summary.vat_category, invoice_tax_summary.vat_rate, invoice_tax_summary.net_basis_cents, invoice_tax_summary.vat_amount_cents, invoice_tax_summary.exemption_reason, invoice_tax_summary.tax_code FROM invoice_tax_summary WHERE sales_document_id = ? ORDER BY rowid""",
        mapper, 1) {
      bindString(0, sales_document_id)
    }

    override fun toString(): String = "sales.sq:selectTaxSummaryByDocument"
  }

  /**
   * Holds company and customer; reruns on any sales_document write, including
   * markDeliveryNotesBilled.
   */
  private inner class SelectUnbilledDeliveryNotesByCustomerQuery<out T : Any>(
    public val company_id: String,
    public val customer_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    /**
     * billed_in_document_id IS NULL is the unbilled test; = NULL would never be true and would
     * match nothing.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1946894195,
        """
    |SELECT sales_document.id, sales_document.company_id, sales_document.doc_type, sales_document.status, sales_document.number, sales_document.issue_date, sales_document.service_period_from, sales_document.service_period_to, sales_document.due_date, sales_document.valid_until, sales_document.customer_id, sales_document.currency, sales_document.export_format, sales_document.pdf_template, sales_document.buyer_reference, sales_document.leitweg_id, sales_document.subtotal_net_cents, sales_document.tax_total_cents, sales_document.grand_total_cents, sales_document.prepaid_cents, sales_document.due_payable_cents, sales_document.paid_cents, sales_document.source_document_id, sales_document.corrects_document_id, sales_document.parent_order_id, sales_document.billed_in_document_id, sales_document.dunning_level, sales_document.dunning_fee_cents, sales_document.recurring_template_id, sales_document.snapshot_json, sales_document.hash, sales_document.notes, sales_document.reason, sales_document.source_document_ids_json, sales_document.document_discount_percent, sales_document.credited_cents, sales_document.storno_of_document_id, sales_document.created_at, sales_document.updated_at, sales_document.finalized_at, sales_document.sent_at, sales_document.sent_manually FROM sales_document
    |WHERE company_id = ? AND customer_id = ? AND doc_type = 'LIEFERSCHEIN' AND billed_in_document_id IS NULL
    |  AND status NOT IN ('DRAFT', 'CANCELLED')
    |ORDER BY issue_date, created_at, id
    """.trimMargin(),
        mapper, 2) {
      // company_id fills the first placeholder and customer_id the second.
      bindString(0, company_id)
      bindString(1, customer_id)
    }

    override fun toString(): String = "sales.sq:selectUnbilledDeliveryNotesByCustomer"
  }
}
