/*
 * Exposes typed read queries over a company's accounting data through SQLDelight. Each query has a
 * generic method that wraps a query object around a cursor-reading lambda, and most also have an
 * overload whose mapper builds a row class. Calls go from the typed overload to the generic one,
 * which creates the query object with the parameters. Rows are read only when the returned Query
 * is executed, and each row is built by reading columns by index. Column positions, nullability
 * (non-null reads end in !!) and the mapper's argument order must agree, because no compiler check
 * ties them together.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import kotlin.jvm.functions.FunctionN
import kotlinx.datetime.LocalDate

/**
 * Extending TransacterImpl gives callers transaction support on the driver passed in here; the
 * class keeps no other state.
 */
class TaxQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds SelectPlLines rows by giving the generic overload a FunctionN whose invoke casts each
   * positional value back to its column type.
   */
  public fun selectPlLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectPlLines> = selectPlLines(companyId, from, to, object : FunctionN<SelectPlLines> {
    // Must equal the number of values the generic overload passes; change it together with the
    // cursor reads and the casts below.
    override val arity: Int = 5

    // Arguments arrive in the query's column order.
    override fun invoke(vararg args: Any?): SelectPlLines = SelectPlLines(
      args[0] as String,
      args[1] as String?,
      args[2] as String,
      args[3] as LocalDate?,
      args[4] as Long?,
    )
  })

  /**
   * The generic form of selectPlLines: five positional values, in the order the casts above take.
   */
  public fun <T : Any> selectPlLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: FunctionN<T>,
  ): Query<T> = SelectPlLinesQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLocalDate(3),
      cursor.getLong(4),
    )
  }

  /**
   * Reads twelve columns per row and passes them to mapper by position. Columns 0, 1, 3, 4, 7, 8
   * and 9 are required, and a null there throws NullPointerException while the row is mapped; the
   * other columns pass null through. Column 7 is read as a date.
   */
  public fun <T : Any> selectCashBasisLinesInRange(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: FunctionN<T>,
  ): Query<T> = SelectCashBasisLinesInRangeQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLocalDate(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
    )
  }

  /**
   * The casts run by index, so a value of the wrong type reaches the row class as a
   * ClassCastException at run time, not as a compile error. For example, args[7] must be the
   * LocalDate read from column 7.
   */
  public fun selectCashBasisLinesInRange(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectCashBasisLinesInRange> = selectCashBasisLinesInRange(companyId, from, to,
      object : FunctionN<SelectCashBasisLinesInRange> {
    // Twelve, one for each cursor read in the generic overload.
    override val arity: Int = 12

    // Arguments arrive in the query's column order.
    override fun invoke(vararg args: Any?): SelectCashBasisLinesInRange = SelectCashBasisLinesInRange(
      args[0] as String,
      args[1] as String,
      args[2] as String?,
      args[3] as String,
      args[4] as String,
      args[5] as String?,
      args[6] as String?,
      args[7] as LocalDate,
      args[8] as String,
      args[9] as String,
      args[10] as Long?,
      args[11] as Long?,
    )
  })

  /**
   * Uses the same twelve-column layout and null rules as selectCashBasisLinesInRange. It takes
   * only an end date plus a collection of document ids, and hands both to the query object
   * unchanged.
   */
  public fun <T : Any> selectCashBasisLinesForDocuments(
    companyId: String,
    to: LocalDate,
    docIds: Collection<String>,
    mapper: FunctionN<T>,
  ): Query<T> = SelectCashBasisLinesForDocumentsQuery(companyId, to, docIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLocalDate(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
    )
  }

  /**
   * Casts follow the same order as in selectCashBasisLinesInRange and must stay in step with the
   * twelve reads in the generic overload above.
   */
  public fun selectCashBasisLinesForDocuments(
    companyId: String,
    to: LocalDate,
    docIds: Collection<String>,
  ): Query<SelectCashBasisLinesForDocuments> =
      selectCashBasisLinesForDocuments(companyId, to, docIds,
      object : FunctionN<SelectCashBasisLinesForDocuments> {
    // Twelve, matching the reads above.
    override val arity: Int = 12

    // Arguments arrive in the query's column order.
    override fun invoke(vararg args: Any?): SelectCashBasisLinesForDocuments = SelectCashBasisLinesForDocuments(
      args[0] as String,
      args[1] as String,
      args[2] as String?,
      args[3] as String,
      args[4] as String,
      args[5] as String?,
      args[6] as String?,
      args[7] as LocalDate,
      args[8] as String,
      args[9] as String,
      args[10] as Long?,
      args[11] as Long?,
    )
  })

  /**
   * Here the mapper is an ordinary eight-parameter lambda, not a FunctionN, so argument types are
   * checked at compile time. Every column is required, so a null anywhere in a row throws while
   * the row is mapped.
   */
  public fun <T : Any> selectCashBasisSalesDocs(
    companyId: String,
    ids: Collection<String>,
    mapper: (
      id: String,
      company_id: String,
      document_type: String,
      number: String,
      kind: String,
      customer_id: String,
      issue_date: LocalDate,
      status: String,
    ) -> T,
  ): Query<T> = SelectCashBasisSalesDocsQuery(companyId, ids) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLocalDate(6)!!,
      cursor.getString(7)!!,
    )
  }

  /**
   * Hands the mapper's parameters to the SelectCashBasisSalesDocs constructor in the order they
   * were read.
   */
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
   * Reads eight columns. Only corrects_payment at index 3 may be null; every other read ends in
   * !!.
   */
  public fun <T : Any> selectCashBasisCorrectingDocs(
    companyId: String,
    ids: Collection<String>,
    mapper: (
      id: String,
      document_type: String,
      corrected_document_id: String,
      corrects_payment: String?,
      number: String,
      kind: String,
      issue_date: LocalDate,
      status: String,
    ) -> T,
  ): Query<T> = SelectCashBasisCorrectingDocsQuery(companyId, ids) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLocalDate(6)!!,
      cursor.getString(7)!!,
    )
  }

  public fun selectCashBasisCorrectingDocs(companyId: String, ids: Collection<String>):
      Query<SelectCashBasisCorrectingDocs> = selectCashBasisCorrectingDocs(companyId, ids) {
      // These lambda names are local only. Values reach the constructor by position, so renaming
      // them changes nothing, but reordering them would swap fields.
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
   * target_date at index 1 may be null, so a source_id can come back without a date; the caller
   * decides what that means.
   */
  public fun <T : Any> selectFinalInvoiceDatesForOrders(
    companyId: String,
    orderIds: Collection<String>,
    mapper: (source_id: String, target_date: LocalDate?) -> T,
  ): Query<T> = SelectFinalInvoiceDatesForOrdersQuery(companyId, orderIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLocalDate(1),
    )
  }

  /**
   * Wraps each pair in SelectFinalInvoiceDatesForOrders without changing it.
   */
  public fun selectFinalInvoiceDatesForOrders(companyId: String, orderIds: Collection<String>):
      Query<SelectFinalInvoiceDatesForOrders> = selectFinalInvoiceDatesForOrders(companyId,
      orderIds) { source_id, target_date ->
    SelectFinalInvoiceDatesForOrders(
      source_id,
      target_date,
    )
  }

  /**
   * Yields one string per row from column 0. A null there throws NullPointerException when the
   * result is read.
   */
  public fun selectAbschlaegeForOrders(companyId: String, orderIds: Collection<String>):
      Query<String> = SelectAbschlaegeForOrdersQuery(companyId, orderIds) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * gross_cents is read as text and passed on unparsed. Turning it into a number is left to the
   * caller.
   */
  public fun <T : Any> selectCashBasisIncomingInvoices(
    companyId: String,
    ids: Collection<String>,
    mapper: (
      id: String,
      invoice_no: String,
      invoice_date: LocalDate,
      gross_cents: String,
    ) -> T,
  ): Query<T> = SelectCashBasisIncomingInvoicesQuery(companyId, ids) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLocalDate(2)!!,
      cursor.getString(3)!!,
    )
  }

  public fun selectCashBasisIncomingInvoices(companyId: String, ids: Collection<String>):
      Query<SelectCashBasisIncomingInvoices> = selectCashBasisIncomingInvoices(companyId, ids) {
      // Values pass to the constructor by position, in cursor order.
      id, invoice_no, invoice_date, gross_cents ->
    SelectCashBasisIncomingInvoices(
      id,
      invoice_no,
      invoice_date,
      gross_cents,
    )
  }

  /**
   * Both dates are required, so a row with a null invoice_date or payment_date throws while it is
   * mapped.
   */
  public fun <T : Any> selectPaidInvoiceDurations(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      supplier_name: String,
      invoice_no: String,
      invoice_date: LocalDate,
      payment_date: LocalDate,
    ) -> T,
  ): Query<T> = SelectPaidInvoiceDurationsQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLocalDate(2)!!,
      cursor.getLocalDate(3)!!,
    )
  }

  /**
   * Builds SelectPaidInvoiceDurations from the four values, in order.
   */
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
   * month arrives as a string. in_cents and out_cents may be null, so callers that add them up
   * need to handle null, for example by defaulting it to 0.
   */
  public fun <T : Any> selectBankFlowByMonth(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (month: String, in_cents: Long?, out_cents: Long?) -> T,
  ): Query<T> = SelectBankFlowByMonthQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
    )
  }

  /**
   * Wraps the three values in SelectBankFlowByMonth.
   */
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
   * A single-value query typed Long?. A null in column 0 reaches the caller as null rather than
   * throwing.
   */
  public fun selectBankOpeningTotal(companyId: String): Query<Long?> = SelectBankOpeningTotalQuery(companyId)
      { cursor ->
    cursor.getLong(0)
  }

  /**
   * Same shape as selectBankOpeningTotal, with the before date passed to the query object as
   * given.
   */
  public fun selectBankNetBefore(companyId: String, before: LocalDate): Query<Long?> =
      SelectBankNetBeforeQuery(companyId, before) { cursor ->
    cursor.getLong(0)
  }

  /**
   * opening_balance_cents is text, and opening_balance_date is a nullable string rather than a
   * LocalDate, so the caller must parse both. delta_cents may be null.
   */
  public fun <T : Any> selectBankAccountBalances(
    companyId: String,
    mapper: (
      id: String,
      name: String,
      opening_balance_cents: String,
      opening_balance_date: String?,
      delta_cents: Long?,
    ) -> T,
  ): Query<T> = SelectBankAccountBalancesQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
    )
  }

  /**
   * Builds SelectBankAccountBalances from the five values, by position.
   */
  public fun selectBankAccountBalances(companyId: String): Query<SelectBankAccountBalances> =
      selectBankAccountBalances(companyId) { id, name, opening_balance_cents, opening_balance_date,
      delta_cents ->
    SelectBankAccountBalances(
      id,
      name,
      opening_balance_cents,
      opening_balance_date,
      delta_cents,
    )
  }

  /**
   * Same column layout and nullability as selectBankFlowByMonth.
   */
  public fun <T : Any> selectCashFlowByMonth(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (month: String, in_cents: Long?, out_cents: Long?) -> T,
  ): Query<T> = SelectCashFlowByMonthQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
    )
  }

  /**
   * Wraps the three values in SelectCashFlowByMonth.
   */
  public fun selectCashFlowByMonth(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectCashFlowByMonth> = selectCashFlowByMonth(companyId, from, to) { month, in_cents,
      out_cents ->
    SelectCashFlowByMonth(
      month,
      in_cents,
      out_cents,
    )
  }

  /**
   * Nullable single value, read like selectBankNetBefore.
   */
  public fun selectCashBalanceBefore(companyId: String, before: LocalDate): Query<Long?> =
      SelectCashBalanceBeforeQuery(companyId, before) { cursor ->
    cursor.getLong(0)
  }

  /**
   * asOf is a String here, while the other date parameters in this class are LocalDate, so it
   * reaches the query object exactly as the caller wrote it. The count in column 0 is read with
   * !!, so a null throws.
   */
  public fun countOverdueOpenItems(
    companyId: String,
    partyType: String,
    asOf: String,
  ): Query<Long> = CountOverdueOpenItemsQuery(companyId, partyType, asOf) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Like every count method here, reads column 0 with !!, so the Query always yields a non-null
   * Long or throws.
   */
  public fun countOpenItems(companyId: String, partyType: String): Query<Long> =
      CountOpenItemsQuery(companyId, partyType) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Takes only the company id; the result is non-null, as with the other counts.
   */
  public fun countDraftInvoices(companyId: String): Query<Long> = CountDraftInvoicesQuery(companyId)
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * asOf is a LocalDate here, unlike the String asOf in countOverdueOpenItems.
   */
  public fun countRecurringDue(companyId: String, asOf: LocalDate): Query<Long> =
      CountRecurringDueQuery(companyId, asOf) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Non-null count read from column 0.
   */
  public fun countEinvoicesWithErrors(companyId: String): Query<Long> =
      CountEinvoicesWithErrorsQuery(companyId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Non-null count for the given date range.
   */
  public fun countFinalEntriesInRange(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<Long> = CountFinalEntriesInRangeQuery(companyId, from, to) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads nine columns. Indices 4 to 6 may be null; the rest, including the Long at index 8, are
   * required and throw on null.
   */
  public fun <T : Any> selectDatevLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
    mapper: FunctionN<T>,
  ): Query<T> = SelectDatevLinesQuery(companyId, from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
    )
  }

  /**
   * Casts must match the nine reads above. args[8] is cast to a non-null Long, in line with the !!
   * on its read.
   */
  public fun selectDatevLines(
    companyId: String,
    from: LocalDate,
    to: LocalDate,
  ): Query<SelectDatevLines> = selectDatevLines(companyId, from, to,
      object : FunctionN<SelectDatevLines> {
    // Nine, one for each cursor read in the generic overload.
    override val arity: Int = 9

    // Arguments arrive in the query's column order.
    override fun invoke(vararg args: Any?): SelectDatevLines = SelectDatevLines(
      args[0] as String,
      args[1] as String,
      args[2] as String,
      args[3] as String,
      args[4] as String?,
      args[5] as String?,
      args[6] as String?,
      args[7] as String,
      args[8] as Long,
    )
  })

  /**
   * The mapper type lists eighteen unnamed parameters: six required strings, eleven nullable
   * strings, then a required Long at index 17. Adding or moving a column means editing this type,
   * the reads and the overload that names the values.
   */
  public fun <T : Any> selectDatevCustomers(companyId: String,
      mapper: (String, String, String, String, String, String, String?, String?, String?, String?,
      String?, String?, String?, String?, String?, String?, String?, Long) -> T): Query<T> =
      SelectDatevCustomersQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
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
      cursor.getString(16),
      cursor.getLong(17)!!,
    )
  }

  /**
   * Names here apply by position only. For example, the value read at index 6 becomes country, and
   * the one at index 17 becomes send_invoice_per_mail.
   */
  public fun selectDatevCustomers(companyId: String): Query<SelectDatevCustomers> =
      selectDatevCustomers(companyId) { id, code, name, address, zip, city, country, vat_id,
      tax_id, activity_name, contact, phone, email, website, iban, bic, payments_blocked,
      send_invoice_per_mail ->
    SelectDatevCustomers(
      id,
      code,
      name,
      address,
      zip,
      city,
      country,
      vat_id,
      tax_id,
      activity_name,
      contact,
      phone,
      email,
      website,
      iban,
      bic,
      payments_blocked,
      send_invoice_per_mail,
    )
  }

  /**
   * Seventeen columns, one fewer than customers: six required strings, ten nullable strings, then
   * a required Long at index 16.
   */
  public fun <T : Any> selectDatevSuppliers(companyId: String,
      mapper: (String, String, String, String, String, String, String?, String?, String?, String?,
      String?, String?, String?, String?, String?, String?, Long) -> T): Query<T> =
      SelectDatevSuppliersQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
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
      cursor.getLong(16)!!,
    )
  }

  /**
   * Matched by position: the nullable string at index 15 becomes payments_blocked, and the
   * required Long at index 16 becomes goodsReceiptRequired.
   */
  public fun selectDatevSuppliers(companyId: String): Query<SelectDatevSuppliers> =
      selectDatevSuppliers(companyId) { id, code, name, address, zip, city, country, vat_id,
      tax_id, activity_name, contact, phone, email, website, iban, payments_blocked,
      goodsReceiptRequired ->
    SelectDatevSuppliers(
      id,
      code,
      name,
      address,
      zip,
      city,
      country,
      vat_id,
      tax_id,
      activity_name,
      contact,
      phone,
      email,
      website,
      iban,
      payments_blocked,
      goodsReceiptRequired,
    )
  }

  /**
   * Takes four string keys and passes them all to the query object. pdf_path and sha256 may be
   * null, so a row can carry neither a file path nor a hash.
   */
  public fun <T : Any> selectDatevDocumentForEntry(
    companyId: String,
    entryId: String,
    sourceType: String,
    sourceId: String,
    mapper: (
      id: String,
      document_type: String,
      pdf_path: String?,
      sha256: String?,
    ) -> T,
  ): Query<T> = SelectDatevDocumentForEntryQuery(companyId, entryId, sourceType, sourceId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
    )
  }

  /**
   * Builds SelectDatevDocumentForEntry from the four values, in order.
   */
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
   * The caller supplies the mapper. All four columns are required, and total_cents is passed on as
   * text, like the other cent amounts read as strings here.
   */
  public fun <T : Any> selectFirstDraftInvoice(
    companyId: String,
    mapper: (
      id: String,
      number: String,
      issue_date: LocalDate,
      total_cents: String,
    ) -> T,
  ): Query<T> = SelectFirstDraftInvoiceQuery(companyId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLocalDate(2)!!,
      cursor.getString(3)!!,
    )
  }

}
