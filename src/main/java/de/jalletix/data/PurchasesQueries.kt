/*
 * Reads and writes expenses, incoming invoices with their lines, and receipts through a SqlDriver,
 * and converts columns to typed values with the four adapters passed in. Each read comes in two
 * forms. The generic form decodes every cursor row column by column and hands the values to a
 * caller's mapper. The short form passes a mapper that builds the matching row class. Reads return
 * lazy Query objects, built from private inner classes that hold the bound parameters, run their
 * SQL only when executed and register listeners on every table their SQL reads. Each write runs
 * one INSERT or UPDATE, then calls notifyQueries with the single table it touched; inside a
 * TransacterImpl transaction that notification waits until commit.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Typed read and write access to incoming_invoice, incoming_invoice_line, expense and receipt.
 * Money columns are stored as Long cents, dates, instants, rates, quantities and prices as strings;
 * the supplied adapters convert them both ways. Every write notifies the table it changed, so live
 * queries on that table run again.
 */
public class PurchasesQueries(
  driver: SqlDriver,
  private val incoming_invoiceAdapter: Incoming_invoice.Adapter,
  private val incoming_invoice_lineAdapter: Incoming_invoice_line.Adapter,
  private val expenseAdapter: Expense.Adapter,
  private val receiptAdapter: Receipt.Adapter,
) : TransacterImpl(driver) {
  /**
   * Runs COUNT(*) for the company. An aggregate without GROUP BY always yields exactly one row, so
   * the non-null assertion on column 0 holds, and a company with no expenses gives 0. The query
   * listens only to the expense table.
   */
  public fun countExpenses(company_id: String): Query<Long> =
      CountExpensesQuery(company_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads one expense by id and decodes its 17 columns by index, in SELECT order. Date, money,
   * rate and instant columns go through expenseAdapter, and nullable ones are decoded only when
   * present. A NULL in a column read with !! throws. An unknown id yields no row, so
   * executeAsOneOrNull gives null and executeAsOne throws.
   */
  public fun <T : Any> selectExpenseById(id: String, mapper: (
    id: String,
    company_id: String,
    date: LocalDate,
    merchant: String?,
    description: String?,
    gross: Money,
    vat: Money,
    net: Money,
    vat_rate: VatRate?,
    payment_method: String,
    payment_account_id: String?,
    category_account_id: String?,
    document_id: String?,
    journal_entry_id: String?,
    notes: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectExpenseByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      expenseAdapter.dateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3),
      cursor.getString(4),
      expenseAdapter.grossAdapter.decode(cursor.getLong(5)!!),
      expenseAdapter.vatAdapter.decode(cursor.getLong(6)!!),
      expenseAdapter.netAdapter.decode(cursor.getLong(7)!!),
      cursor.getString(8)?.let { expenseAdapter.vat_rateAdapter.decode(it) },
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      expenseAdapter.created_atAdapter.decode(cursor.getString(15)!!),
      expenseAdapter.updated_atAdapter.decode(cursor.getString(16)!!)
    )
  }

  /**
   * The short form passes each decoded column straight into an Expense in the same order. The
   * lambda names its first parameter id_ so it does not shadow the method's own id argument.
   */
  public fun selectExpenseById(id: String): Query<Expense> = selectExpenseById(id) {
      id_, company_id, date, merchant, description, gross, vat, net, vat_rate, payment_method,
      payment_account_id, category_account_id, document_id, journal_entry_id, notes, created_at,
      updated_at ->
    Expense(
      id_,
      company_id,
      date,
      merchant,
      description,
      gross,
      vat,
      net,
      vat_rate,
      payment_method,
      payment_account_id,
      category_account_id,
      document_id,
      journal_entry_id,
      notes,
      created_at,
      updated_at
    )
  }

  /**
   * Newest first: by date, then by creation time and id for expenses of the same day.
   */
  public fun <T : Any> selectExpensesByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    date: LocalDate,
    merchant: String?,
    description: String?,
    gross: Money,
    vat: Money,
    net: Money,
    vat_rate: VatRate?,
    payment_method: String,
    payment_account_id: String?,
    category_account_id: String?,
    document_id: String?,
    journal_entry_id: String?,
    notes: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectExpensesByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      expenseAdapter.dateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3),
      cursor.getString(4),
      expenseAdapter.grossAdapter.decode(cursor.getLong(5)!!),
      expenseAdapter.vatAdapter.decode(cursor.getLong(6)!!),
      expenseAdapter.netAdapter.decode(cursor.getLong(7)!!),
      cursor.getString(8)?.let { expenseAdapter.vat_rateAdapter.decode(it) },
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      expenseAdapter.created_atAdapter.decode(cursor.getString(15)!!),
      expenseAdapter.updated_atAdapter.decode(cursor.getString(16)!!)
    )
  }

  /**
   * The short form of the company listing turns each row into an Expense, with company_id_ renamed
   * to avoid shadowing the parameter. SelectExpensesByCompanyQuery sets the order by comparing the
   * stored date strings, then the created_at strings, then the ids, all descending.
   */
  public fun selectExpensesByCompany(
    company_id: String,
  ): Query<Expense> = selectExpensesByCompany(company_id) {
      // The lambda parameters match the decoded columns by position. Reordering them would swap
      // same-typed fields such as gross, vat and net, and the code would still compile.
      id, company_id_, date, merchant, description, gross, vat, net, vat_rate, payment_method,
      payment_account_id, category_account_id, document_id, journal_entry_id, notes, created_at,
      updated_at ->
    Expense(
      id,
      company_id_,
      date,
      merchant,
      description,
      gross,
      vat,
      net,
      vat_rate,
      payment_method,
      payment_account_id,
      category_account_id,
      document_id,
      journal_entry_id,
      notes,
      created_at,
      updated_at
    )
  }

  /**
   * Same order as selectExpensesByCompany. account_number and account_name come from the
   * category account and are null when it is unset.
   */
  public fun <T : Any> selectExpensesPage(
    company_id: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      company_id: String,
      date: LocalDate,
      merchant: String?,
      description: String?,
      gross: Money,
      vat: Money,
      net: Money,
      vat_rate: VatRate?,
      payment_method: String,
      payment_account_id: String?,
      category_account_id: String?,
      document_id: String?,
      journal_entry_id: String?,
      notes: String?,
      created_at: Instant,
      updated_at: Instant,
      account_number: String?,
      account_name: String?,
    ) -> T,
  ): Query<T> = SelectExpensesPageQuery(company_id, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      expenseAdapter.dateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3),
      cursor.getString(4),
      expenseAdapter.grossAdapter.decode(cursor.getLong(5)!!),
      expenseAdapter.vatAdapter.decode(cursor.getLong(6)!!),
      expenseAdapter.netAdapter.decode(cursor.getLong(7)!!),
      cursor.getString(8)?.let { expenseAdapter.vat_rateAdapter.decode(it) },
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      expenseAdapter.created_atAdapter.decode(cursor.getString(15)!!),
      expenseAdapter.updated_atAdapter.decode(cursor.getString(16)!!),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * The short form returns one page of expenses with the category account's number and name joined
   * in. Paging and the join are done in SelectExpensesPageQuery.
   */
  public fun selectExpensesPage(
    company_id: String,
    limit: Long,
    offset: Long,
  ): Query<SelectExpensesPage> = selectExpensesPage(company_id, limit, offset) {
      // The last two parameters come from the LEFT JOIN on account. They are also null when
      // category_account_id is set but no account row has that id.
      id, company_id_, date, merchant, description, gross, vat, net, vat_rate, payment_method,
      payment_account_id, category_account_id, document_id, journal_entry_id, notes, created_at,
      updated_at, account_number, account_name ->
    SelectExpensesPage(
      id,
      company_id_,
      date,
      merchant,
      description,
      gross,
      vat,
      net,
      vat_rate,
      payment_method,
      payment_account_id,
      category_account_id,
      document_id,
      journal_entry_id,
      notes,
      created_at,
      updated_at,
      account_number,
      account_name
    )
  }

  /**
   * Reads one incoming invoice by id and decodes its 21 columns through incoming_invoiceAdapter.
   * due_date is the only nullable adapted column and is decoded only when present. currency,
   * payment_status and source are asserted non-null and returned as raw strings.
   */
  public fun <T : Any> selectIncomingInvoiceById(id: String, mapper: (
    id: String,
    company_id: String,
    supplier_id: String?,
    invoice_number: String?,
    invoice_date: LocalDate,
    due_date: LocalDate?,
    net: Money,
    vat: Money,
    gross: Money,
    currency: String,
    category_account_id: String?,
    payment_status: String,
    document_id: String?,
    source: String,
    einvoice_format: String?,
    buyer_reference: String?,
    validation_report_json: String?,
    notes: String?,
    journal_entry_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectIncomingInvoiceByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5)?.let { incoming_invoiceAdapter.due_dateAdapter.decode(it) },
      incoming_invoiceAdapter.netAdapter.decode(cursor.getLong(6)!!),
      incoming_invoiceAdapter.vatAdapter.decode(cursor.getLong(7)!!),
      incoming_invoiceAdapter.grossAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      incoming_invoiceAdapter.created_atAdapter.decode(cursor.getString(19)!!),
      incoming_invoiceAdapter.updated_atAdapter.decode(cursor.getString(20)!!)
    )
  }

  /**
   * The short form builds an Incoming_invoice from the decoded columns; id_ avoids shadowing the
   * id argument.
   */
  public fun selectIncomingInvoiceById(
    id: String,
  ): Query<Incoming_invoice> = selectIncomingInvoiceById(id) {
      // The three Money values arrive in the order net, vat, gross, which is the reverse of the
      // expense order gross, vat, net. Passing them in the wrong order still compiles.
      id_, company_id, supplier_id, invoice_number, invoice_date, due_date, net, vat, gross,
      currency, category_account_id, payment_status, document_id, source, einvoice_format,
      buyer_reference, validation_report_json, notes, journal_entry_id, created_at, updated_at ->
    Incoming_invoice(
      id_,
      company_id,
      supplier_id,
      invoice_number,
      invoice_date,
      due_date,
      net,
      vat,
      gross,
      currency,
      category_account_id,
      payment_status,
      document_id,
      source,
      einvoice_format,
      buyer_reference,
      validation_report_json,
      notes,
      journal_entry_id,
      created_at,
      updated_at
    )
  }

  /**
   * total counts every invoice of the company. open_cents sums what is still owed on the
   * invoices that are neither PAID nor CANCELLED: the open item's rest where there is one,
   * else the gross. It is null when no invoice is open.
   */
  public fun <T : Any> selectIncomingInvoiceListTotals(company_id: String, mapper: (
    total: Long,
    open_cents: Long?,
  ) -> T): Query<T> = SelectIncomingInvoiceListTotalsQuery(company_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)
    )
  }

  /**
   * The short form wraps the two totals in SelectIncomingInvoiceListTotals. When the company has
   * no invoices, the single aggregate row still comes back, with total 0 and open_cents null.
   */
  public fun selectIncomingInvoiceListTotals(
    company_id: String,
  ): Query<SelectIncomingInvoiceListTotals> = selectIncomingInvoiceListTotals(company_id) {
      total, open_cents ->
    SelectIncomingInvoiceListTotals(
      total,
      open_cents
    )
  }

  /**
   * Reads every incoming invoice of a company and decodes the 21 columns as
   * selectIncomingInvoiceById does. The SQL sorts by invoice_date, created_at and id, all
   * descending, so invoices that share a date and a creation instant still get a fixed order.
   */
  public fun <T : Any> selectIncomingInvoicesByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    supplier_id: String?,
    invoice_number: String?,
    invoice_date: LocalDate,
    due_date: LocalDate?,
    net: Money,
    vat: Money,
    gross: Money,
    currency: String,
    category_account_id: String?,
    payment_status: String,
    document_id: String?,
    source: String,
    einvoice_format: String?,
    buyer_reference: String?,
    validation_report_json: String?,
    notes: String?,
    journal_entry_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectIncomingInvoicesByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5)?.let { incoming_invoiceAdapter.due_dateAdapter.decode(it) },
      incoming_invoiceAdapter.netAdapter.decode(cursor.getLong(6)!!),
      incoming_invoiceAdapter.vatAdapter.decode(cursor.getLong(7)!!),
      incoming_invoiceAdapter.grossAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      incoming_invoiceAdapter.created_atAdapter.decode(cursor.getString(19)!!),
      incoming_invoiceAdapter.updated_atAdapter.decode(cursor.getString(20)!!)
    )
  }

  /**
   * The short form returns Incoming_invoice rows in the order the SQL sorts them.
   */
  public fun selectIncomingInvoicesByCompany(
    company_id: String,
  ): Query<Incoming_invoice> = selectIncomingInvoicesByCompany(company_id) {
      id, company_id_, supplier_id, invoice_number, invoice_date, due_date, net, vat, gross,
      currency, category_account_id, payment_status, document_id, source, einvoice_format,
      buyer_reference, validation_report_json, notes, journal_entry_id, created_at, updated_at ->
    Incoming_invoice(
      id,
      company_id_,
      supplier_id,
      invoice_number,
      invoice_date,
      due_date,
      net,
      vat,
      gross,
      currency,
      category_account_id,
      payment_status,
      document_id,
      source,
      einvoice_format,
      buyer_reference,
      validation_report_json,
      notes,
      journal_entry_id,
      created_at,
      updated_at
    )
  }

  /**
   * Reads one page of a company's incoming invoices. The 21 invoice columns are decoded as in the
   * other invoice reads. Columns 21 to 23 are the supplier name and the category account's number
   * and name from two LEFT JOINs; they pass through undecoded and are null when no joined row
   * matches.
   */
  public fun <T : Any> selectIncomingInvoicesPage(
    company_id: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      company_id: String,
      supplier_id: String?,
      invoice_number: String?,
      invoice_date: LocalDate,
      due_date: LocalDate?,
      net: Money,
      vat: Money,
      gross: Money,
      currency: String,
      category_account_id: String?,
      payment_status: String,
      document_id: String?,
      source: String,
      einvoice_format: String?,
      buyer_reference: String?,
      validation_report_json: String?,
      notes: String?,
      journal_entry_id: String?,
      created_at: Instant,
      updated_at: Instant,
      supplier_name: String?,
      account_number: String?,
      account_name: String?,
    ) -> T,
  ): Query<T> = SelectIncomingInvoicesPageQuery(company_id, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5)?.let { incoming_invoiceAdapter.due_dateAdapter.decode(it) },
      incoming_invoiceAdapter.netAdapter.decode(cursor.getLong(6)!!),
      incoming_invoiceAdapter.vatAdapter.decode(cursor.getLong(7)!!),
      incoming_invoiceAdapter.grossAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      incoming_invoiceAdapter.created_atAdapter.decode(cursor.getString(19)!!),
      incoming_invoiceAdapter.updated_atAdapter.decode(cursor.getString(20)!!),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)
    )
  }

  /**
   * The short form wraps each page row in SelectIncomingInvoicesPage, keeping the joined supplier
   * and account fields.
   */
  public fun selectIncomingInvoicesPage(
    company_id: String,
    limit: Long,
    offset: Long,
  ): Query<SelectIncomingInvoicesPage> = selectIncomingInvoicesPage(company_id, limit, offset) {
      id, company_id_, supplier_id, invoice_number, invoice_date, due_date, net, vat, gross,
      currency, category_account_id, payment_status, document_id, source, einvoice_format,
      buyer_reference, validation_report_json, notes, journal_entry_id, created_at, updated_at,
      supplier_name, account_number, account_name ->
    SelectIncomingInvoicesPage(
      id,
      company_id_,
      supplier_id,
      invoice_number,
      invoice_date,
      due_date,
      net,
      vat,
      gross,
      currency,
      category_account_id,
      payment_status,
      document_id,
      source,
      einvoice_format,
      buyer_reference,
      validation_report_json,
      notes,
      journal_entry_id,
      created_at,
      updated_at,
      supplier_name,
      account_number,
      account_name
    )
  }

  /**
   * Reads the lines of one invoice, sorted by position. quantity, unit_price and vat_rate are
   * stored as strings and decoded only when present. net and vat_amount are stored as Long and
   * must not be NULL. An invoice without lines gives an empty list. Lines that share a position
   * value come back in no set order, since position is the only sort key.
   */
  public fun <T : Any> selectLinesByIncomingInvoice(incoming_invoice_id: String, mapper: (
    id: String,
    incoming_invoice_id: String,
    position: Long,
    description: String?,
    quantity: Quantity?,
    unit_code: String?,
    unit_price: UnitPrice?,
    net: Money,
    vat_rate: VatRate?,
    vat_amount: Money,
    account_id: String?,
    tax_code: String?,
  ) -> T): Query<T> = SelectLinesByIncomingInvoiceQuery(incoming_invoice_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)?.let { incoming_invoice_lineAdapter.quantityAdapter.decode(it) },
      cursor.getString(5),
      cursor.getString(6)?.let { incoming_invoice_lineAdapter.unit_priceAdapter.decode(it) },
      incoming_invoice_lineAdapter.netAdapter.decode(cursor.getLong(7)!!),
      cursor.getString(8)?.let { incoming_invoice_lineAdapter.vat_rateAdapter.decode(it) },
      incoming_invoice_lineAdapter.vat_amountAdapter.decode(cursor.getLong(9)!!),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * The short form builds an Incoming_invoice_line from each row. incoming_invoice_id_ avoids
   * shadowing the method argument.
   */
  public fun selectLinesByIncomingInvoice(
    incoming_invoice_id: String,
  ): Query<Incoming_invoice_line> = selectLinesByIncomingInvoice(incoming_invoice_id) {
      id, incoming_invoice_id_, position, description, quantity, unit_code, unit_price, net,
      vat_rate, vat_amount, account_id, tax_code ->
    Incoming_invoice_line(
      id,
      incoming_invoice_id_,
      position,
      description,
      quantity,
      unit_code,
      unit_price,
      net,
      vat_rate,
      vat_amount,
      account_id,
      tax_code
    )
  }

  /**
   * Finds invoices with the same company and supplier and exactly the same gross and invoice date.
   * Both values are encoded with the adapters the insert uses, so the comparison is between stored
   * Long and stored date string. An invoice whose supplier_id is NULL never matches, because
   * supplier_id = ? is not true for NULL.
   */
  public fun <T : Any> selectPossibleDuplicatesByAmount(
    company_id: String,
    supplier_id: String,
    gross: Money,
    invoice_date: LocalDate,
    mapper: (
      id: String,
      company_id: String,
      supplier_id: String?,
      invoice_number: String?,
      invoice_date: LocalDate,
      due_date: LocalDate?,
      net: Money,
      vat: Money,
      gross: Money,
      currency: String,
      category_account_id: String?,
      payment_status: String,
      document_id: String?,
      source: String,
      einvoice_format: String?,
      buyer_reference: String?,
      validation_report_json: String?,
      notes: String?,
      journal_entry_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectPossibleDuplicatesByAmountQuery(company_id, supplier_id, gross, invoice_date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5)?.let { incoming_invoiceAdapter.due_dateAdapter.decode(it) },
      incoming_invoiceAdapter.netAdapter.decode(cursor.getLong(6)!!),
      incoming_invoiceAdapter.vatAdapter.decode(cursor.getLong(7)!!),
      incoming_invoiceAdapter.grossAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      incoming_invoiceAdapter.created_atAdapter.decode(cursor.getString(19)!!),
      incoming_invoiceAdapter.updated_atAdapter.decode(cursor.getString(20)!!)
    )
  }

  /**
   * In the short form, the lambda renames supplier_id_, invoice_date_ and gross_ because those
   * names are also method parameters.
   */
  public fun selectPossibleDuplicatesByAmount(
    company_id: String,
    supplier_id: String,
    gross: Money,
    invoice_date: LocalDate,
  ): Query<Incoming_invoice> = selectPossibleDuplicatesByAmount(company_id, supplier_id, gross, invoice_date) {
      id, company_id_, supplier_id_, invoice_number, invoice_date_, due_date, net, vat, gross_,
      currency, category_account_id, payment_status, document_id, source, einvoice_format,
      buyer_reference, validation_report_json, notes, journal_entry_id, created_at, updated_at ->
    Incoming_invoice(
      id,
      company_id_,
      supplier_id_,
      invoice_number,
      invoice_date_,
      due_date,
      net,
      vat,
      gross_,
      currency,
      category_account_id,
      payment_status,
      document_id,
      source,
      einvoice_format,
      buyer_reference,
      validation_report_json,
      notes,
      journal_entry_id,
      created_at,
      updated_at
    )
  }

  /**
   * Finds invoices with the same company and supplier that carry exactly this invoice_number
   * string. The value is bound as given, with no trimming or case folding in this code. Invoices
   * whose number is NULL never match.
   */
  public fun <T : Any> selectPossibleDuplicatesByNumber(
    company_id: String,
    supplier_id: String,
    invoice_number: String,
    mapper: (
      id: String,
      company_id: String,
      supplier_id: String?,
      invoice_number: String?,
      invoice_date: LocalDate,
      due_date: LocalDate?,
      net: Money,
      vat: Money,
      gross: Money,
      currency: String,
      category_account_id: String?,
      payment_status: String,
      document_id: String?,
      source: String,
      einvoice_format: String?,
      buyer_reference: String?,
      validation_report_json: String?,
      notes: String?,
      journal_entry_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectPossibleDuplicatesByNumberQuery(company_id, supplier_id, invoice_number) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5)?.let { incoming_invoiceAdapter.due_dateAdapter.decode(it) },
      incoming_invoiceAdapter.netAdapter.decode(cursor.getLong(6)!!),
      incoming_invoiceAdapter.vatAdapter.decode(cursor.getLong(7)!!),
      incoming_invoiceAdapter.grossAdapter.decode(cursor.getLong(8)!!),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      incoming_invoiceAdapter.created_atAdapter.decode(cursor.getString(19)!!),
      incoming_invoiceAdapter.updated_atAdapter.decode(cursor.getString(20)!!)
    )
  }

  /**
   * The short form returns full Incoming_invoice rows for each number match.
   */
  public fun selectPossibleDuplicatesByNumber(
    company_id: String,
    supplier_id: String,
    invoice_number: String,
  ): Query<Incoming_invoice> = selectPossibleDuplicatesByNumber(company_id, supplier_id, invoice_number) {
      id, company_id_, supplier_id_, invoice_number_, invoice_date, due_date, net, vat, gross,
      currency, category_account_id, payment_status, document_id, source, einvoice_format,
      buyer_reference, validation_report_json, notes, journal_entry_id, created_at, updated_at ->
    Incoming_invoice(
      id,
      company_id_,
      supplier_id_,
      invoice_number_,
      invoice_date,
      due_date,
      net,
      vat,
      gross,
      currency,
      category_account_id,
      payment_status,
      document_id,
      source,
      einvoice_format,
      buyer_reference,
      validation_report_json,
      notes,
      journal_entry_id,
      created_at,
      updated_at
    )
  }

  /**
   * Reads the receipts attached to one document. needs_review is read with getBoolean and asserted
   * non-null. The three guessed money columns are nullable Longs, decoded only when present. The
   * SQL has no ORDER BY or LIMIT, so if several receipts share the document their order is
   * unspecified and executeAsOne throws.
   */
  public fun <T : Any> selectReceiptByDocument(document_id: String, mapper: (
    id: String,
    company_id: String,
    document_id: String,
    status: String,
    needs_review: Boolean,
    merchant_guess: String?,
    date_guess: LocalDate?,
    gross_guess: Money?,
    net_guess: Money?,
    vat_guess: Money?,
    payment_info: String?,
    suggested_account_id: String?,
    resulting_expense_id: String?,
    resulting_incoming_invoice_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectReceiptByDocumentQuery(document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getString(5),
      cursor.getString(6)?.let { receiptAdapter.date_guessAdapter.decode(it) },
      cursor.getLong(7)?.let { receiptAdapter.gross_guessAdapter.decode(it) },
      cursor.getLong(8)?.let { receiptAdapter.net_guessAdapter.decode(it) },
      cursor.getLong(9)?.let { receiptAdapter.vat_guessAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      receiptAdapter.created_atAdapter.decode(cursor.getString(14)!!),
      receiptAdapter.updated_atAdapter.decode(cursor.getString(15)!!)
    )
  }

  /**
   * The short form builds a Receipt from each row; document_id_ avoids shadowing the method
   * argument.
   */
  public fun selectReceiptByDocument(
    document_id: String,
  ): Query<Receipt> = selectReceiptByDocument(document_id) {
      id, company_id, document_id_, status, needs_review, merchant_guess, date_guess, gross_guess,
      net_guess, vat_guess, payment_info, suggested_account_id, resulting_expense_id,
      resulting_incoming_invoice_id, created_at, updated_at ->
    Receipt(
      id,
      company_id,
      document_id_,
      status,
      needs_review,
      merchant_guess,
      date_guess,
      gross_guess,
      net_guess,
      vat_guess,
      payment_info,
      suggested_account_id,
      resulting_expense_id,
      resulting_incoming_invoice_id,
      created_at,
      updated_at
    )
  }

  /**
   * Reads one receipt by id, using the same 16-column decoding as every receipt read in this
   * class.
   */
  public fun <T : Any> selectReceiptById(id: String, mapper: (
    id: String,
    company_id: String,
    document_id: String,
    status: String,
    needs_review: Boolean,
    merchant_guess: String?,
    date_guess: LocalDate?,
    gross_guess: Money?,
    net_guess: Money?,
    vat_guess: Money?,
    payment_info: String?,
    suggested_account_id: String?,
    resulting_expense_id: String?,
    resulting_incoming_invoice_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectReceiptByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getString(5),
      cursor.getString(6)?.let { receiptAdapter.date_guessAdapter.decode(it) },
      cursor.getLong(7)?.let { receiptAdapter.gross_guessAdapter.decode(it) },
      cursor.getLong(8)?.let { receiptAdapter.net_guessAdapter.decode(it) },
      cursor.getLong(9)?.let { receiptAdapter.vat_guessAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      receiptAdapter.created_atAdapter.decode(cursor.getString(14)!!),
      receiptAdapter.updated_atAdapter.decode(cursor.getString(15)!!)
    )
  }

  /**
   * The short form builds a Receipt; id_ avoids shadowing the id argument.
   */
  public fun selectReceiptById(id: String): Query<Receipt> = selectReceiptById(id) {
      id_, company_id, document_id, status, needs_review, merchant_guess, date_guess, gross_guess,
      net_guess, vat_guess, payment_info, suggested_account_id, resulting_expense_id,
      resulting_incoming_invoice_id, created_at, updated_at ->
    Receipt(
      id_,
      company_id,
      document_id,
      status,
      needs_review,
      merchant_guess,
      date_guess,
      gross_guess,
      net_guess,
      vat_guess,
      payment_info,
      suggested_account_id,
      resulting_expense_id,
      resulting_incoming_invoice_id,
      created_at,
      updated_at
    )
  }

  /**
   * Reads every receipt of a company, sorted by created_at and then id, both descending. Unlike
   * the expense and invoice listings, the sort uses no business date, and date_guess plays no part
   * in it.
   */
  public fun <T : Any> selectReceiptsByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    document_id: String,
    status: String,
    needs_review: Boolean,
    merchant_guess: String?,
    date_guess: LocalDate?,
    gross_guess: Money?,
    net_guess: Money?,
    vat_guess: Money?,
    payment_info: String?,
    suggested_account_id: String?,
    resulting_expense_id: String?,
    resulting_incoming_invoice_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectReceiptsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getString(5),
      cursor.getString(6)?.let { receiptAdapter.date_guessAdapter.decode(it) },
      cursor.getLong(7)?.let { receiptAdapter.gross_guessAdapter.decode(it) },
      cursor.getLong(8)?.let { receiptAdapter.net_guessAdapter.decode(it) },
      cursor.getLong(9)?.let { receiptAdapter.vat_guessAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      receiptAdapter.created_atAdapter.decode(cursor.getString(14)!!),
      receiptAdapter.updated_atAdapter.decode(cursor.getString(15)!!)
    )
  }

  /**
   * The short form returns Receipt rows in the same created_at and id order.
   */
  public fun selectReceiptsByCompany(
    company_id: String,
  ): Query<Receipt> = selectReceiptsByCompany(company_id) {
      id, company_id_, document_id, status, needs_review, merchant_guess, date_guess, gross_guess,
      net_guess, vat_guess, payment_info, suggested_account_id, resulting_expense_id,
      resulting_incoming_invoice_id, created_at, updated_at ->
    Receipt(
      id,
      company_id_,
      document_id,
      status,
      needs_review,
      merchant_guess,
      date_guess,
      gross_guess,
      net_guess,
      vat_guess,
      payment_info,
      suggested_account_id,
      resulting_expense_id,
      resulting_incoming_invoice_id,
      created_at,
      updated_at
    )
  }

  /**
   * file_name and document_sha256 come from the archived document of the receipt.
   */
  public fun <T : Any> selectReceiptsPage(
    company_id: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      company_id: String,
      document_id: String,
      status: String,
      needs_review: Boolean,
      merchant_guess: String?,
      date_guess: LocalDate?,
      gross_guess: Money?,
      net_guess: Money?,
      vat_guess: Money?,
      payment_info: String?,
      suggested_account_id: String?,
      resulting_expense_id: String?,
      resulting_incoming_invoice_id: String?,
      created_at: Instant,
      updated_at: Instant,
      file_name: String?,
      document_sha256: String?,
    ) -> T,
  ): Query<T> = SelectReceiptsPageQuery(company_id, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getString(5),
      cursor.getString(6)?.let { receiptAdapter.date_guessAdapter.decode(it) },
      cursor.getLong(7)?.let { receiptAdapter.gross_guessAdapter.decode(it) },
      cursor.getLong(8)?.let { receiptAdapter.net_guessAdapter.decode(it) },
      cursor.getLong(9)?.let { receiptAdapter.vat_guessAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      receiptAdapter.created_atAdapter.decode(cursor.getString(14)!!),
      receiptAdapter.updated_atAdapter.decode(cursor.getString(15)!!),
      cursor.getString(16),
      cursor.getString(17)
    )
  }

  /**
   * The short form wraps each row in SelectReceiptsPage. file_name and document_sha256 pass
   * through as raw strings and are null when no document row matches.
   */
  public fun selectReceiptsPage(
    company_id: String,
    limit: Long,
    offset: Long,
  ): Query<SelectReceiptsPage> = selectReceiptsPage(company_id, limit, offset) {
      id, company_id_, document_id, status, needs_review, merchant_guess, date_guess, gross_guess,
      net_guess, vat_guess, payment_info, suggested_account_id, resulting_expense_id,
      resulting_incoming_invoice_id, created_at, updated_at, file_name, document_sha256 ->
    SelectReceiptsPage(
      id,
      company_id_,
      document_id,
      status,
      needs_review,
      merchant_guess,
      date_guess,
      gross_guess,
      net_guess,
      vat_guess,
      payment_info,
      suggested_account_id,
      resulting_expense_id,
      resulting_incoming_invoice_id,
      created_at,
      updated_at,
      file_name,
      document_sha256
    )
  }

  /**
   * Inserts one expense and binds all 17 columns by position. The caller supplies the id and both
   * timestamps, since nothing here generates them. The adapters encode the date, rate and instants
   * to strings and the money values to Long, the same encoding the reads decode. If the driver
   * throws, for example on a constraint violation, notifyQueries is never reached.
   */
  public fun insertExpense(
    id: String,
    company_id: String,
    date: LocalDate,
    merchant: String?,
    description: String?,
    gross: Money,
    vat: Money,
    net: Money,
    vat_rate: VatRate?,
    payment_method: String,
    payment_account_id: String?,
    category_account_id: String?,
    document_id: String?,
    journal_entry_id: String?,
    notes: String?,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // trimMargin strips the leading '|' margins from the SQL. The last argument, 17, is the
    // parameter count and must equal both the number of placeholders and the number of bind calls.
    val result = driver.execute(1264757279, """
    |INSERT INTO expense (id, company_id, date, merchant, description, gross, vat, net, vat_rate, payment_method, payment_account_id, category_account_id, document_id, journal_entry_id, notes, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 17) {
      // Bind indexes are zero-based and follow the INSERT column list, so index 0 fills id and
      // index 16 fills updated_at.
      bindString(0, id)
      bindString(1, company_id)
      bindString(2, expenseAdapter.dateAdapter.encode(date))
      bindString(3, merchant)
      bindString(4, description)
      bindLong(5, expenseAdapter.grossAdapter.encode(gross))
      bindLong(6, expenseAdapter.vatAdapter.encode(vat))
      bindLong(7, expenseAdapter.netAdapter.encode(net))
      // A null rate is bound as SQL NULL without calling the adapter. The reads reverse this by
      // skipping decode when the column is NULL.
      bindString(8, vat_rate?.let { expenseAdapter.vat_rateAdapter.encode(it) })
      bindString(9, payment_method)
      bindString(10, payment_account_id)
      bindString(11, category_account_id)
      bindString(12, document_id)
      bindString(13, journal_entry_id)
      bindString(14, notes)
      bindString(15, expenseAdapter.created_atAdapter.encode(created_at))
      bindString(16, expenseAdapter.updated_atAdapter.encode(updated_at))
    }
    // Only listeners on expense are notified. That includes the page query, which listens to both
    // expense and account.
    notifyQueries(1264757279) { emit ->
      emit("expense")
    }
    // The result is the row count that the driver reports for the INSERT.
    return result
  }

  /**
   * Inserts one incoming invoice with 21 positional parameters; due_date is the only adapted
   * column that may be null. Lines are written separately with insertIncomingInvoiceLine. Nothing
   * here checks that net plus vat equals gross or that the lines add up to the header.
   */
  public fun insertIncomingInvoice(
    id: String,
    company_id: String,
    supplier_id: String?,
    invoice_number: String?,
    invoice_date: LocalDate,
    due_date: LocalDate?,
    net: Money,
    vat: Money,
    gross: Money,
    currency: String,
    category_account_id: String?,
    payment_status: String,
    document_id: String?,
    source: String,
    einvoice_format: String?,
    buyer_reference: String?,
    validation_report_json: String?,
    notes: String?,
    journal_entry_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // The parameter count 21 must match the placeholders and the bind calls below. Adding a column
    // means changing these together with every SELECT column list and decoder index in this class.
    val result = driver.execute(-1363429650, """
    |INSERT INTO incoming_invoice (id, company_id, supplier_id, invoice_number, invoice_date, due_date, net, vat, gross, currency, category_account_id, payment_status, document_id, source, einvoice_format, buyer_reference, validation_report_json, notes, journal_entry_id, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 21) {
      // Bind order follows the INSERT column list. supplier_id and invoice_number are optional and
      // are stored as NULL when null.
      bindString(0, id)
      bindString(1, company_id)
      bindString(2, supplier_id)
      bindString(3, invoice_number)
      bindString(4, incoming_invoiceAdapter.invoice_dateAdapter.encode(invoice_date))
      // due_date is encoded only when present; null becomes SQL NULL.
      bindString(5, due_date?.let { incoming_invoiceAdapter.due_dateAdapter.encode(it) })
      bindLong(6, incoming_invoiceAdapter.netAdapter.encode(net))
      bindLong(7, incoming_invoiceAdapter.vatAdapter.encode(vat))
      // net, vat and gross each go through their own adapter to a Long. Here the columns run net,
      // vat, gross.
      bindLong(8, incoming_invoiceAdapter.grossAdapter.encode(gross))
      bindString(9, currency)
      bindString(10, category_account_id)
      bindString(11, payment_status)
      bindString(12, document_id)
      bindString(13, source)
      bindString(14, einvoice_format)
      bindString(15, buyer_reference)
      bindString(16, validation_report_json)
      bindString(17, notes)
      bindString(18, journal_entry_id)
      bindString(19, incoming_invoiceAdapter.created_atAdapter.encode(created_at))
      bindString(20, incoming_invoiceAdapter.updated_atAdapter.encode(updated_at))
    }
    // Notifying incoming_invoice reruns the by-id, listing, page, totals and both duplicate
    // queries of this class, because all of them listen to that table.
    notifyQueries(-1363429650) { emit ->
      emit("incoming_invoice")
    }
    return result
  }

  /**
   * Inserts one invoice line. position is bound as a plain Long and is the only sort key of
   * selectLinesByIncomingInvoice, so the numbers the caller passes decide the line order.
   * quantity, unit_price and vat_rate are optional and are encoded only when present.
   */
  public fun insertIncomingInvoiceLine(
    id: String,
    incoming_invoice_id: String,
    position: Long,
    description: String?,
    quantity: Quantity?,
    unit_code: String?,
    unit_price: UnitPrice?,
    net: Money,
    vat_rate: VatRate?,
    vat_amount: Money,
    account_id: String?,
    tax_code: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-349260798, """
    |INSERT INTO incoming_invoice_line (id, incoming_invoice_id, position, description, quantity, unit_code, unit_price, net, vat_rate, vat_amount, account_id, tax_code)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 12) {
      // position is the only non-money value bound with bindLong, and it is stored as given.
      bindString(0, id)
      bindString(1, incoming_invoice_id)
      bindLong(2, position)
      bindString(3, description)
      bindString(4, quantity?.let { incoming_invoice_lineAdapter.quantityAdapter.encode(it) })
      bindString(5, unit_code)
      bindString(6, unit_price?.let { incoming_invoice_lineAdapter.unit_priceAdapter.encode(it) })
      bindLong(7, incoming_invoice_lineAdapter.netAdapter.encode(net))
      bindString(8, vat_rate?.let { incoming_invoice_lineAdapter.vat_rateAdapter.encode(it) })
      bindLong(9, incoming_invoice_lineAdapter.vat_amountAdapter.encode(vat_amount))
      bindString(10, account_id)
      bindString(11, tax_code)
    }
    // Only incoming_invoice_line listeners are notified. Queries on incoming_invoice, including
    // the totals, do not rerun when a line is added.
    notifyQueries(-349260798) { emit ->
      emit("incoming_invoice_line")
    }
    return result
  }

  /**
   * The resulting expense or incoming invoice is set later, by updateReceiptBooking.
   */
  public fun insertReceipt(
    id: String,
    company_id: String,
    document_id: String,
    status: String,
    needs_review: Boolean,
    merchant_guess: String?,
    date_guess: LocalDate?,
    gross_guess: Money?,
    net_guess: Money?,
    vat_guess: Money?,
    payment_info: String?,
    suggested_account_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // The INSERT lists fourteen columns. resulting_expense_id and resulting_incoming_invoice_id
    // are left out, so the new row gets whatever defaults the table defines for them.
    val result = driver.execute(-638561281, """
    |INSERT INTO receipt (id, company_id, document_id, status, needs_review, merchant_guess, date_guess, gross_guess, net_guess, vat_guess, payment_info, suggested_account_id, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 14) {
      // document_id is required here, and selectReceiptByDocument later finds the receipt through
      // it.
      bindString(0, id)
      bindString(1, company_id)
      bindString(2, document_id)
      bindString(3, status)
      // needs_review is bound with bindBoolean, the counterpart of getBoolean in the receipt
      // reads.
      bindBoolean(4, needs_review)
      bindString(5, merchant_guess)
      bindString(6, date_guess?.let { receiptAdapter.date_guessAdapter.encode(it) })
      // Each guessed amount is optional. bindLong with null stores SQL NULL, which the reads turn
      // back into null before any decoding.
      bindLong(7, gross_guess?.let { receiptAdapter.gross_guessAdapter.encode(it) })
      bindLong(8, net_guess?.let { receiptAdapter.net_guessAdapter.encode(it) })
      bindLong(9, vat_guess?.let { receiptAdapter.vat_guessAdapter.encode(it) })
      bindString(10, payment_info)
      bindString(11, suggested_account_id)
      bindString(12, receiptAdapter.created_atAdapter.encode(created_at))
      bindString(13, receiptAdapter.updated_atAdapter.encode(updated_at))
    }
    // Notifies receipt listeners, including the page query that also joins document.
    notifyQueries(-638561281) { emit ->
      emit("receipt")
    }
    return result
  }

  /**
   * Sets or clears the invoice's category account and stamps updated_at. The WHERE clause matches
   * only id, so an unknown id changes no row and yields 0, yet incoming_invoice listeners are
   * still notified.
   */
  public fun updateIncomingInvoiceCategoryAccount(
    category_account_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-551392111, """UPDATE incoming_invoice SET category_account_id = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, category_account_id)
      // updated_at is encoded with the invoice adapter the reads use, so the stored string is in
      // the form the reads expect.
      bindString(1, incoming_invoiceAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    notifyQueries(-551392111) { emit ->
      emit("incoming_invoice")
    }
    return result
  }

  /**
   * Links the invoice to a journal entry, or unlinks it when null is passed, and stamps
   * updated_at. No other column changes.
   */
  public fun updateIncomingInvoiceJournalEntry(
    journal_entry_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(570993017, """UPDATE incoming_invoice SET journal_entry_id = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, journal_entry_id)
      bindString(1, incoming_invoiceAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    notifyQueries(570993017) { emit ->
      emit("incoming_invoice")
    }
    return result
  }

  /**
   * Writes the payment status string as given. selectIncomingInvoiceListTotals treats only PAID
   * and CANCELLED as closed, so any other value, even a misspelling of those two, counts the
   * invoice as open.
   */
  public fun updateIncomingInvoicePaymentStatus(
    payment_status: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1477166246, """UPDATE incoming_invoice SET payment_status = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, payment_status)
      bindString(1, incoming_invoiceAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    notifyQueries(-1477166246) { emit ->
      emit("incoming_invoice")
    }
    return result
  }

  /**
   * Sets or clears the receipt's suggested account. The guesses, status and result links stay as
   * they are.
   */
  public fun updateReceiptAccount(
    suggested_account_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // The WHERE clause matches on id alone, so an unknown id updates nothing and returns 0.
    val result = driver.execute(-554452162, """UPDATE receipt SET suggested_account_id = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, suggested_account_id)
      bindString(1, receiptAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    notifyQueries(-554452162) { emit ->
      emit("receipt")
    }
    return result
  }

  /**
   * Sets the status and the booked result together. Passing null for both results and
   * 'BEREIT' releases a receipt again.
   */
  public fun updateReceiptBooking(
    status: String,
    resulting_expense_id: String?,
    resulting_incoming_invoice_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Status and both result ids change in one UPDATE statement, so they are written together.
    // Nothing here requires one of the two ids to be null; passing both stores both.
    val result = driver.execute(687552874, """UPDATE receipt SET status = ?, resulting_expense_id = ?, resulting_incoming_invoice_id = ?, updated_at = ? WHERE id = ?""", 5) {
      bindString(0, status)
      bindString(1, resulting_expense_id)
      bindString(2, resulting_incoming_invoice_id)
      bindString(3, receiptAdapter.updated_atAdapter.encode(updated_at))
      bindString(4, id)
    }
    // Only receipt listeners are notified. The expense or invoice named in the result ids is not
    // touched, so their queries do not rerun.
    notifyQueries(687552874) { emit ->
      emit("receipt")
    }
    return result
  }

  /**
   * Replaces the payment text, or clears it when null is passed, and stamps updated_at.
   */
  public fun updateReceiptPayment(
    payment_info: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-163814633, """UPDATE receipt SET payment_info = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, payment_info)
      bindString(1, receiptAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    notifyQueries(-163814633) { emit ->
      emit("receipt")
    }
    return result
  }

  /**
   * Changes only the status and updated_at. The result links stay as they are, whereas
   * updateReceiptBooking writes them together with the status.
   */
  public fun updateReceiptStatus(
    status: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-179652415, """UPDATE receipt SET status = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, status)
      bindString(1, receiptAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    notifyQueries(-179652415) { emit ->
      emit("receipt")
    }
    return result
  }

  /**
   * Replaces the VAT and net guesses together and leaves gross_guess untouched. Nothing here
   * derives one value from another. For example, a caller keeping gross 11900 and setting vat 1900
   * must pass net 10000 itself. Either value may be null.
   */
  public fun updateReceiptVat(
    vat_guess: Money?,
    net_guess: Money?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1824467130, """UPDATE receipt SET vat_guess = ?, net_guess = ?, updated_at = ? WHERE id = ?""", 4) {
      // Null guesses skip the adapter and are stored as SQL NULL.
      bindLong(0, vat_guess?.let { receiptAdapter.vat_guessAdapter.encode(it) })
      bindLong(1, net_guess?.let { receiptAdapter.net_guessAdapter.encode(it) })
      bindString(2, receiptAdapter.updated_atAdapter.encode(updated_at))
      bindString(3, id)
    }
    notifyQueries(1824467130) { emit ->
      emit("receipt")
    }
    return result
  }

  /**
   * Holds the company id for countExpenses and reruns the COUNT whenever listeners on expense are
   * notified.
   */
  private inner class CountExpensesQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Registers the listener on expense, the only table this SQL reads.
      driver.addListener("expense", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense", listener = listener)
    }

    /**
     * Passes through the cursor mapper from countExpenses. The 1 is the number of bound
     * parameters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(238180362,
        """SELECT COUNT(*) FROM expense WHERE company_id = ?""",
        mapper, 1) {
      bindString(0, company_id)
    }

    /**
     * The label names the .sq file and the statement, which is what appears when the query is
     * printed.
     */
    override fun toString(): String = "purchases.sq:countExpenses"
  }

  /**
   * Holds the id for selectExpenseById; each execution runs the SELECT again with it.
   */
  private inner class SelectExpenseByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense", listener = listener)
    }

    /**
     * Selects the columns in exactly the order the mapper in selectExpenseById reads them by
     * index.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-240719762,
        """SELECT expense.id, expense.company_id, expense.date, expense.merchant, expense.description, expense.gross, expense.vat, expense.net, expense.vat_rate, expense.payment_method, expense.payment_account_id, expense.category_account_id, expense.document_id, expense.journal_entry_id, expense.notes, expense.created_at, expense.updated_at FROM expense WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "purchases.sq:selectExpenseById"
  }

  /**
   * Backs selectExpensesByCompany and listens to expense only.
   */
  private inner class SelectExpensesByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense", listener = listener)
    }

    /**
     * There is no LIMIT, so the whole expense history of the company is read at once.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1363821679,
        """SELECT expense.id, expense.company_id, expense.date, expense.merchant, expense.description, expense.gross, expense.vat, expense.net, expense.vat_rate, expense.payment_method, expense.payment_account_id, expense.category_account_id, expense.document_id, expense.journal_entry_id, expense.notes, expense.created_at, expense.updated_at FROM expense WHERE company_id = ? ORDER BY date DESC, created_at DESC, id DESC""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "purchases.sq:selectExpensesByCompany"
  }

  /**
   * The paged query reads expense joined with account, so it registers on both tables and reruns
   * when either is notified.
   */
  private inner class SelectExpensesPageQuery<out T : Any>(
    public val company_id: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listening on account as well means a changed account number or name refreshes visible
      // pages, provided the writer of account notifies that table.
      driver.addListener("expense", "account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense", "account", listener = listener)
    }

    /**
     * Rows are sorted by date, created_at and id, all descending, then cut with LIMIT and OFFSET.
     * With limit 20 and offset 40, the third page holds rows 41 to 60. Because id ends the sort
     * key, ties sort the same way on every run, so pages neither overlap nor skip rows while the
     * data stays unchanged.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1171676326,
        """
    |SELECT e.id, e.company_id, e.date, e.merchant, e.description, e.gross, e.vat, e.net, e.vat_rate, e.payment_method, e.payment_account_id, e.category_account_id, e.document_id, e.journal_entry_id, e.notes, e.created_at, e.updated_at, a.number AS account_number, a.name AS account_name
    |FROM expense e
    |LEFT JOIN account a ON a.id = e.category_account_id
    |WHERE e.company_id = ?
    |ORDER BY e.date DESC, e.created_at DESC, e.id DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(),
        mapper, 3) {
      bindString(0, company_id)
      // limit and offset are bound as parameters two and three, after company_id, in the order
      // their placeholders appear.
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "purchases.sq:selectExpensesPage"
  }

  /**
   * Backs selectIncomingInvoiceById and listens to incoming_invoice only.
   */
  private inner class SelectIncomingInvoiceByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1957546173,
        """SELECT incoming_invoice.id, incoming_invoice.company_id, incoming_invoice.supplier_id, incoming_invoice.invoice_number, incoming_invoice.invoice_date, incoming_invoice.due_date, incoming_invoice.net, incoming_invoice.vat, incoming_invoice.gross, incoming_invoice.currency, incoming_invoice.category_account_id, incoming_invoice.payment_status, incoming_invoice.document_id, incoming_invoice.source, incoming_invoice.einvoice_format, incoming_invoice.buyer_reference, incoming_invoice.validation_report_json, incoming_invoice.notes, incoming_invoice.journal_entry_id, incoming_invoice.created_at, incoming_invoice.updated_at FROM incoming_invoice WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "purchases.sq:selectIncomingInvoiceById"
  }

  /**
   * Backs the totals query and listens to incoming_invoice and open_item, because the open sum
   * reads from both.
   */
  private inner class SelectIncomingInvoiceListTotalsQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice", "open_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice", "open_item", listener = listener)
    }

    /**
     * Worked case: A is neither PAID nor CANCELLED, with gross 10000 and an open item of 10000
     * with 4000 paid. B is also open, with gross 5000 and no open item. C is PAID. The CASE gives
     * 6000 for A, 5000 for B through COALESCE, and NULL for C, since there is no ELSE. SUM skips
     * NULLs, so open_cents is 11000 and total is 3. If either open-item amount is NULL, the
     * difference is NULL and the gross is used.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1597535080,
        """
    |SELECT COUNT(*) AS total,
    |  SUM(CASE WHEN ii.payment_status NOT IN ('PAID', 'CANCELLED')
    |    THEN COALESCE(oi.original_amount - oi.paid_amount, ii.gross) END) AS open_cents
    |FROM incoming_invoice ii
    |LEFT JOIN open_item oi ON oi.incoming_invoice_id = ii.id
    |WHERE ii.company_id = ?
    """.trimMargin(),
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "purchases.sq:selectIncomingInvoiceListTotals"
  }

  /**
   * Backs selectIncomingInvoicesByCompany and listens to incoming_invoice only.
   */
  private inner class SelectIncomingInvoicesByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice", listener = listener)
    }

    /**
     * The full listing has no LIMIT and sorts the same way as the page query.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1095406210,
        """SELECT incoming_invoice.id, incoming_invoice.company_id, incoming_invoice.supplier_id, incoming_invoice.invoice_number, incoming_invoice.invoice_date, incoming_invoice.due_date, incoming_invoice.net, incoming_invoice.vat, incoming_invoice.gross, incoming_invoice.currency, incoming_invoice.category_account_id, incoming_invoice.payment_status, incoming_invoice.document_id, incoming_invoice.source, incoming_invoice.einvoice_format, incoming_invoice.buyer_reference, incoming_invoice.validation_report_json, incoming_invoice.notes, incoming_invoice.journal_entry_id, incoming_invoice.created_at, incoming_invoice.updated_at FROM incoming_invoice WHERE company_id = ? ORDER BY invoice_date DESC, created_at DESC, id DESC""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "purchases.sq:selectIncomingInvoicesByCompany"
  }

  /**
   * The paged invoice query joins supplier and account, so it registers on all three tables it
   * reads.
   */
  private inner class SelectIncomingInvoicesPageQuery<out T : Any>(
    public val company_id: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice", "supplier", "account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice", "supplier", "account", listener = listener)
    }

    /**
     * Pages are cut the same way as the expense pages: sort on invoice_date, created_at and id
     * descending, then apply LIMIT and OFFSET. The LEFT JOINs keep invoices that have no supplier
     * or category account and fill the three extra columns with NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(598443575,
        """
    |SELECT ii.id, ii.company_id, ii.supplier_id, ii.invoice_number, ii.invoice_date, ii.due_date, ii.net, ii.vat, ii.gross, ii.currency, ii.category_account_id, ii.payment_status, ii.document_id, ii.source, ii.einvoice_format, ii.buyer_reference, ii.validation_report_json, ii.notes, ii.journal_entry_id, ii.created_at, ii.updated_at, s.name AS supplier_name, a.number AS account_number, a.name AS account_name
    |FROM incoming_invoice ii
    |LEFT JOIN supplier s ON s.id = ii.supplier_id
    |LEFT JOIN account a ON a.id = ii.category_account_id
    |WHERE ii.company_id = ?
    |ORDER BY ii.invoice_date DESC, ii.created_at DESC, ii.id DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(),
        mapper, 3) {
      bindString(0, company_id)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "purchases.sq:selectIncomingInvoicesPage"
  }

  /**
   * Backs selectLinesByIncomingInvoice and listens to incoming_invoice_line only, so changes to
   * the invoice header do not rerun it.
   */
  private inner class SelectLinesByIncomingInvoiceQuery<out T : Any>(
    public val incoming_invoice_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice_line", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice_line", listener = listener)
    }

    /**
     * ORDER BY position is ascending. The SELECT column order matches the indexes read in
     * selectLinesByIncomingInvoice.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1559139053,
        """SELECT incoming_invoice_line.id, incoming_invoice_line.incoming_invoice_id, incoming_invoice_line.position, incoming_invoice_line.description, incoming_invoice_line.quantity, incoming_invoice_line.unit_code, incoming_invoice_line.unit_price, incoming_invoice_line.net, incoming_invoice_line.vat_rate, incoming_invoice_line.vat_amount, incoming_invoice_line.account_id, incoming_invoice_line.tax_code FROM incoming_invoice_line WHERE incoming_invoice_id = ? ORDER BY position""",
        mapper, 1) {
      bindString(0, incoming_invoice_id)
    }

    override fun toString(): String = "purchases.sq:selectLinesByIncomingInvoice"
  }

  /**
   * Holds the four match values. gross and invoice_date are kept as typed values and encoded only
   * when the query executes.
   */
  private inner class SelectPossibleDuplicatesByAmountQuery<out T : Any>(
    public val company_id: String,
    public val supplier_id: String,
    public val gross: Money,
    public val invoice_date: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice", listener = listener)
    }

    /**
     * There is no ORDER BY, so matches arrive in whatever order the database returns them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2086362916,
        """SELECT incoming_invoice.id, incoming_invoice.company_id, incoming_invoice.supplier_id, incoming_invoice.invoice_number, incoming_invoice.invoice_date, incoming_invoice.due_date, incoming_invoice.net, incoming_invoice.vat, incoming_invoice.gross, incoming_invoice.currency, incoming_invoice.category_account_id, incoming_invoice.payment_status, incoming_invoice.document_id, incoming_invoice.source, incoming_invoice.einvoice_format, incoming_invoice.buyer_reference, incoming_invoice.validation_report_json, incoming_invoice.notes, incoming_invoice.journal_entry_id, incoming_invoice.created_at, incoming_invoice.updated_at FROM incoming_invoice WHERE company_id = ? AND supplier_id = ? AND gross = ? AND invoice_date = ?""",
        mapper, 4) {
      bindString(0, company_id)
      bindString(1, supplier_id)
      // Encoding with the same adapters the insert uses makes the equality tests compare like with
      // like.
      bindLong(2, incoming_invoiceAdapter.grossAdapter.encode(gross))
      bindString(3, incoming_invoiceAdapter.invoice_dateAdapter.encode(invoice_date))
    }

    override fun toString(): String = "purchases.sq:selectPossibleDuplicatesByAmount"
  }

  /**
   * Backs selectPossibleDuplicatesByNumber and stores the raw invoice number string.
   */
  private inner class SelectPossibleDuplicatesByNumberQuery<out T : Any>(
    public val company_id: String,
    public val supplier_id: String,
    public val invoice_number: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1829115371,
        """SELECT incoming_invoice.id, incoming_invoice.company_id, incoming_invoice.supplier_id, incoming_invoice.invoice_number, incoming_invoice.invoice_date, incoming_invoice.due_date, incoming_invoice.net, incoming_invoice.vat, incoming_invoice.gross, incoming_invoice.currency, incoming_invoice.category_account_id, incoming_invoice.payment_status, incoming_invoice.document_id, incoming_invoice.source, incoming_invoice.einvoice_format, incoming_invoice.buyer_reference, incoming_invoice.validation_report_json, incoming_invoice.notes, incoming_invoice.journal_entry_id, incoming_invoice.created_at, incoming_invoice.updated_at FROM incoming_invoice WHERE company_id = ? AND supplier_id = ? AND invoice_number = ?""",
        mapper, 3) {
      bindString(0, company_id)
      bindString(1, supplier_id)
      bindString(2, invoice_number)
    }

    override fun toString(): String = "purchases.sq:selectPossibleDuplicatesByNumber"
  }

  /**
   * Backs selectReceiptByDocument and listens to receipt only.
   */
  private inner class SelectReceiptByDocumentQuery<out T : Any>(
    public val document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("receipt", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("receipt", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1337756658,
        """SELECT receipt.id, receipt.company_id, receipt.document_id, receipt.status, receipt.needs_review, receipt.merchant_guess, receipt.date_guess, receipt.gross_guess, receipt.net_guess, receipt.vat_guess, receipt.payment_info, receipt.suggested_account_id, receipt.resulting_expense_id, receipt.resulting_incoming_invoice_id, receipt.created_at, receipt.updated_at FROM receipt WHERE document_id = ?""",
        mapper, 1) {
      bindString(0, document_id)
    }

    override fun toString(): String = "purchases.sq:selectReceiptByDocument"
  }

  /**
   * Backs selectReceiptById and listens to receipt only.
   */
  private inner class SelectReceiptByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("receipt", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("receipt", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-879975858,
        """SELECT receipt.id, receipt.company_id, receipt.document_id, receipt.status, receipt.needs_review, receipt.merchant_guess, receipt.date_guess, receipt.gross_guess, receipt.net_guess, receipt.vat_guess, receipt.payment_info, receipt.suggested_account_id, receipt.resulting_expense_id, receipt.resulting_incoming_invoice_id, receipt.created_at, receipt.updated_at FROM receipt WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "purchases.sq:selectReceiptById"
  }

  /**
   * Backs selectReceiptsByCompany and reads the receipt table only.
   */
  private inner class SelectReceiptsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("receipt", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("receipt", listener = listener)
    }

    /**
     * The sort compares created_at as stored strings, then ids. It follows time order only as far
     * as the adapter's encoding sorts that way as text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(364189263,
        """SELECT receipt.id, receipt.company_id, receipt.document_id, receipt.status, receipt.needs_review, receipt.merchant_guess, receipt.date_guess, receipt.gross_guess, receipt.net_guess, receipt.vat_guess, receipt.payment_info, receipt.suggested_account_id, receipt.resulting_expense_id, receipt.resulting_incoming_invoice_id, receipt.created_at, receipt.updated_at FROM receipt WHERE company_id = ? ORDER BY created_at DESC, id DESC""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "purchases.sq:selectReceiptsByCompany"
  }

  /**
   * The paged receipt query joins document, so it listens to both receipt and document.
   */
  private inner class SelectReceiptsPageQuery<out T : Any>(
    public val company_id: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("receipt", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("receipt", "document", listener = listener)
    }

    /**
     * Pages are cut after sorting by created_at and id descending. The LEFT JOIN keeps receipts
     * whose document row is missing and gives NULL for both joined columns.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1465393466,
        """
    |SELECT r.id, r.company_id, r.document_id, r.status, r.needs_review, r.merchant_guess, r.date_guess, r.gross_guess, r.net_guess, r.vat_guess, r.payment_info, r.suggested_account_id, r.resulting_expense_id, r.resulting_incoming_invoice_id, r.created_at, r.updated_at, d.original_filename AS file_name, d.sha256 AS document_sha256
    |FROM receipt r
    |LEFT JOIN document d ON d.id = r.document_id
    |WHERE r.company_id = ?
    |ORDER BY r.created_at DESC, r.id DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(),
        mapper, 3) {
      bindString(0, company_id)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "purchases.sq:selectReceiptsPage"
  }
}
