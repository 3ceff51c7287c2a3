/*
 * Reads and maintains a full-text table, search_index, whose rows hold an entity type, entity id,
 * title and body. The selectIndex methods pull indexable fields (joined names, addresses, totals)
 * from the business tables. Each can be limited to one id, and returns only rows stamped at or
 * after a given instant, so a caller can build title and body text and write it with
 * insertSearchIndex. searchGlobal and searchRanked match user text against the table. The delete
 * methods clear entries per entity, per type, all at once, or where the source row no longer
 * exists. Each write notifies listeners on search_index, so live Query objects over that table
 * re-run.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import de.jalletix.core.money.Money

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * The adapters are used only for their column adapters: dates and money are decoded from cursor
 * values, and each since instant is encoded with the owning table's timestamp adapter before
 * binding. The driver, from TransacterImpl, runs every statement and holds the listener registry
 * that the inner query classes attach to.
 */
public class SearchQueries(driver: SqlDriver, private val customerAdapter: Customer.Adapter,
    private val supplierAdapter: Supplier.Adapter, private val sales_documentAdapter: Sales_document.Adapter,
    private val incoming_invoiceAdapter: Incoming_invoice.Adapter,
    private val documentAdapter: Document.Adapter, private val catalog_itemAdapter: Catalog_item.Adapter,
    private val bank_transactionAdapter: Bank_transaction.Adapter,
    private val journal_entryAdapter: Journal_entry.Adapter,
    private val customer_noteAdapter: Customer_note.Adapter) : TransacterImpl(driver) {
  /**
   * search_index is passed straight to MATCH, so it follows full-text query syntax; text with
   * unbalanced quotes or stray operators fails when the query runs, not when this method is
   * called. Columns are read by position 0 to 3, matching the SELECT order in SearchGlobalQuery,
   * so changing that column list means changing these indexes. limit caps the row count; in SQLite
   * a negative limit means no cap.
   */
  public fun <T : Any> searchGlobal(search_index: String, limit: Long,
      mapper: (
    entity_type: String?,
    entity_id: String?,
    title: String?,
    body: String?,
  ) -> T): Query<T> = SearchGlobalQuery(search_index, limit) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  /**
   * Packs each row into SearchGlobal in column order.
   */
  public fun searchGlobal(search_index: String, limit: Long): Query<SearchGlobal> =
      searchGlobal(search_index, limit) { entity_type, entity_id, title, body ->
    SearchGlobal(
      entity_type,
      entity_id,
      title,
      body
    )
  }

  /**
   * Same recall as [searchGlobal], but best-match-first via `bm25()` (a lower score = a better match).
   * A hit in the TITLE scores 6× a body hit.
   */
  public fun <T : Any> searchRanked(
    search_index: String,
    limit: Long,
    mapper: (
      entity_type: String?,
      entity_id: String?,
      title: String?,
      body: String?,
    ) -> T,
  ): Query<T> = SearchRankedQuery(search_index, limit) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  /**
   * Packs rows like the SearchGlobal overload; the mapper is applied row by row, so result order
   * is exactly what SearchRankedQuery's ORDER BY yields.
   */
  public fun searchRanked(search_index: String, limit: Long): Query<SearchRanked> =
      searchRanked(search_index, limit) { entity_type, entity_id, title, body ->
    SearchRanked(
      entity_type,
      entity_id,
      title,
      body
    )
  }

  /**
   * Counts every row regardless of type. The constant first argument is the statement's cache key,
   * and the table list registers the query for search_index notifications, so the count refreshes
   * after any insert or delete here. COUNT(*) always returns one row, which is why getLong(0)!!
   * does not meet null.
   */
  public fun countSearchIndex(): Query<Long> = Query(1_515_164_209, arrayOf("search_index"),
      driver, "search.sq", "countSearchIndex", "SELECT COUNT(*) FROM search_index") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * entity_type may be null; CountSearchIndexForTypeQuery then compares with IS instead of =, so
   * null counts rows whose type is null rather than matching nothing.
   */
  public fun countSearchIndexForType(entity_type: String?): Query<Long> =
      CountSearchIndexForTypeQuery(entity_type) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * With id null, this selects every customer updated at or after since; a non-null id restricts
   * the result to that one customer, still subject to since. Columns 0 and 1 are read with !!, so
   * a null id or customer_number throws here before reaching the mapper. Address columns come from
   * a LEFT JOIN and are null when the customer has no billing address.
   */
  public fun <T : Any> selectIndexCustomers(id: String?, since: Instant,
      mapper: (
    id: String,
    customer_number: String,
    company_name: String?,
    first_name: String?,
    last_name: String?,
    email: String?,
    phone: String?,
    vat_id: String?,
    tax_number: String?,
    leitweg_id: String?,
    notes: String?,
    street: String?,
    postal_code: String?,
    city: String?,
  ) -> T): Query<T> = SelectIndexCustomersQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * The lambda parameter is named id_ so it does not shadow the method's own id argument, which
   * the call still passes on.
   */
  public fun selectIndexCustomers(id: String?, since: Instant): Query<SelectIndexCustomers> =
      selectIndexCustomers(id, since) { id_, customer_number, company_name, first_name, last_name, email, phone, vat_id, tax_number, leitweg_id, notes, street, postal_code, city ->
    SelectIndexCustomers(
      id_,
      customer_number,
      company_name,
      first_name,
      last_name,
      email,
      phone,
      vat_id,
      tax_number,
      leitweg_id,
      notes,
      street,
      postal_code,
      city
    )
  }

  /**
   * Uses the same id and since filter as selectIndexCustomers. id, supplier_number and name
   * (columns 0 to 2) must be non-null. street, postal_code and city are null when the supplier's
   * address_id matches no address row.
   */
  public fun <T : Any> selectIndexSuppliers(id: String?, since: Instant,
      mapper: (
    id: String,
    supplier_number: String,
    name: String,
    email: String?,
    phone: String?,
    vat_id: String?,
    tax_number: String?,
    iban: String?,
    notes: String?,
    street: String?,
    postal_code: String?,
    city: String?,
  ) -> T): Query<T> = SelectIndexSuppliersQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * Wraps each supplier row into SelectIndexSuppliers in column order.
   */
  public fun selectIndexSuppliers(id: String?, since: Instant): Query<SelectIndexSuppliers> =
      selectIndexSuppliers(id, since) { id_, supplier_number, name, email, phone, vat_id,
      tax_number, iban, notes, street, postal_code, city ->
    SelectIndexSuppliers(
      id_,
      supplier_number,
      name,
      email,
      phone,
      vat_id,
      tax_number,
      iban,
      notes,
      street,
      postal_code,
      city
    )
  }

  /**
   * Column 4 arrives as text and columns 5 and 6 as integers; the sales_document adapters turn
   * them into LocalDate and Money. The !! on each means a null issue date or amount throws before
   * decoding. Customer fields 8 to 11 are nullable because the join is LEFT, so a document whose
   * customer_id finds no customer still appears, with null names.
   */
  public fun <T : Any> selectIndexSalesDocuments(id: String?, since: Instant,
      mapper: (
    id: String,
    doc_type: String,
    status: String,
    number: String?,
    issue_date: LocalDate,
    grand_total_cents: Money,
    due_payable_cents: Money,
    notes: String?,
    company_name: String?,
    first_name: String?,
    last_name: String?,
    customer_number: String?,
  ) -> T): Query<T> = SelectIndexSalesDocumentsQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(4)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(5)!!),
      sales_documentAdapter.due_payable_centsAdapter.decode(cursor.getLong(6)!!),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * Packs a sales document row into SelectIndexSalesDocuments; dates and money are already decoded
   * by the generic overload.
   */
  public fun selectIndexSalesDocuments(id: String?, since: Instant):
      Query<SelectIndexSalesDocuments> = selectIndexSalesDocuments(id, since) { id_, doc_type,
      status, number, issue_date, grand_total_cents, due_payable_cents, notes, company_name,
      first_name, last_name, customer_number ->
    SelectIndexSalesDocuments(
      id_,
      doc_type,
      status,
      number,
      issue_date,
      grand_total_cents,
      due_payable_cents,
      notes,
      company_name,
      first_name,
      last_name,
      customer_number
    )
  }

  /**
   * invoice_date, gross and net are decoded with the incoming_invoice adapters from text and
   * integer columns. supplier_name is the aliased s.name and stays null when no supplier row
   * joins.
   */
  public fun <T : Any> selectIndexIncomingInvoices(id: String?, since: Instant,
      mapper: (
    id: String,
    invoice_number: String?,
    invoice_date: LocalDate,
    gross: Money,
    net: Money,
    payment_status: String,
    notes: String?,
    supplier_name: String?,
  ) -> T): Query<T> = SelectIndexIncomingInvoicesQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(2)!!),
      incoming_invoiceAdapter.grossAdapter.decode(cursor.getLong(3)!!),
      incoming_invoiceAdapter.netAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  /**
   * Packs an incoming invoice row into SelectIndexIncomingInvoices in column order.
   */
  public fun selectIndexIncomingInvoices(id: String?, since: Instant):
      Query<SelectIndexIncomingInvoices> = selectIndexIncomingInvoices(id, since) { id_,
      invoice_number, invoice_date, gross, net, payment_status, notes, supplier_name ->
    SelectIndexIncomingInvoices(
      id_,
      invoice_number,
      invoice_date,
      gross,
      net,
      payment_status,
      notes,
      supplier_name
    )
  }

  /**
   * document_date is nullable, so it is decoded only when the column holds a value; a null column
   * yields null instead of reaching the adapter. The first four columns are required and throw if
   * null.
   */
  public fun <T : Any> selectIndexDocuments(id: String?, since: Instant,
      mapper: (
    id: String,
    original_filename: String,
    sha256: String,
    mime_type: String,
    document_date: LocalDate?,
    format_tag: String?,
  ) -> T): Query<T> = SelectIndexDocumentsQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)?.let { documentAdapter.document_dateAdapter.decode(it) },
      cursor.getString(5)
    )
  }

  /**
   * Packs a document row into SelectIndexDocuments in column order.
   */
  public fun selectIndexDocuments(id: String?, since: Instant): Query<SelectIndexDocuments> =
      selectIndexDocuments(id, since) { id_, original_filename, sha256, mime_type, document_date,
      format_tag ->
    SelectIndexDocuments(
      id_,
      original_filename,
      sha256,
      mime_type,
      document_date,
      format_tag
    )
  }

  /**
   * sku, description and notes may be null, while id, name and item_type are required. No value
   * passes through an adapter, so the mapper sees raw text.
   */
  public fun <T : Any> selectIndexCatalogItems(id: String?, since: Instant,
      mapper: (
    id: String,
    sku: String?,
    name: String,
    description: String?,
    notes: String?,
    item_type: String,
  ) -> T): Query<T> = SelectIndexCatalogItemsQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * Packs a catalog item row into SelectIndexCatalogItems in column order.
   */
  public fun selectIndexCatalogItems(id: String?, since: Instant): Query<SelectIndexCatalogItems> =
      selectIndexCatalogItems(id, since) { id_, sku, name, description, notes, item_type ->
    SelectIndexCatalogItems(
      id_,
      sku,
      name,
      description,
      notes,
      item_type
    )
  }

  /**
   * booking_date and amount_cents go through the bank_transaction adapters; the amount is read as
   * a Long before decoding to Money. status, the last column, is required.
   */
  public fun <T : Any> selectIndexBankTransactions(id: String?, since: Instant,
      mapper: (
    id: String,
    booking_date: LocalDate,
    amount_cents: Money,
    counterparty_name: String?,
    counterparty_iban: String?,
    reference: String?,
    end_to_end_reference: String?,
    status: String,
  ) -> T): Query<T> = SelectIndexBankTransactionsQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      bank_transactionAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      bank_transactionAdapter.amount_centsAdapter.decode(cursor.getLong(2)!!),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!
    )
  }

  /**
   * Packs a bank transaction row into SelectIndexBankTransactions in column order.
   */
  public fun selectIndexBankTransactions(id: String?, since: Instant):
      Query<SelectIndexBankTransactions> = selectIndexBankTransactions(id, since) { id_,
      booking_date, amount_cents, counterparty_name, counterparty_iban, reference,
      end_to_end_reference, status ->
    SelectIndexBankTransactions(
      id_,
      booking_date,
      amount_cents,
      counterparty_name,
      counterparty_iban,
      reference,
      end_to_end_reference,
      status
    )
  }

  /**
   * total_debit is computed per entry in SQL and handed over as a raw Long, not decoded to Money
   * like the amount columns elsewhere. COALESCE makes it 0 for an entry with no lines, so the !!
   * on column 5 does not meet null from that column.
   */
  public fun <T : Any> selectIndexJournalEntries(id: String?, since: Instant,
      mapper: (
    id: String,
    booking_date: LocalDate,
    description: String,
    reference: String?,
    status: String,
    total_debit: Long,
  ) -> T): Query<T> = SelectIndexJournalEntriesQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * Packs a journal entry row into SelectIndexJournalEntries in column order.
   */
  public fun selectIndexJournalEntries(id: String?, since: Instant):
      Query<SelectIndexJournalEntries> = selectIndexJournalEntries(id, since) { id_, booking_date,
      description, reference, status, total_debit ->
    SelectIndexJournalEntries(
      id_,
      booking_date,
      description,
      reference,
      status,
      total_debit
    )
  }

  /**
   * body and customer_id are required. The customer name fields are null when the note's customer
   * row is missing, because the join is LEFT.
   */
  public fun <T : Any> selectIndexNotes(id: String?, since: Instant,
      mapper: (
    id: String,
    body: String,
    customer_id: String,
    company_name: String?,
    first_name: String?,
    last_name: String?,
  ) -> T): Query<T> = SelectIndexNotesQuery(id, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * Packs a note row into SelectIndexNotes in column order.
   */
  public fun selectIndexNotes(id: String?, since: Instant): Query<SelectIndexNotes> =
      selectIndexNotes(id, since) { id_, body, customer_id, company_name, first_name, last_name ->
    SelectIndexNotes(
      id_,
      body,
      customer_id,
      company_name,
      first_name,
      last_name
    )
  }

  /**
   * Looks up the owning customer of one note. The id is non-null, so the SQL text is fixed and can
   * use a cached statement. An unknown note id gives an empty result, and a note with a null
   * customer_id throws at the !!.
   */
  public fun selectNoteCustomerId(id: String): Query<String> = SelectNoteCustomerIdQuery(id) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads back the stored body for one entity, for example to compare it with freshly built text.
   * A null type or id is compared with IS, so null matches rows holding null. LIMIT 1 returns a
   * single row even when several exist for the same pair, and with no ORDER BY there is no rule
   * for which one.
   */
  public fun <T : Any> selectSearchBodyFor(entity_type: String?, entity_id: String?,
      mapper: (body: String?) -> T): Query<T> = SelectSearchBodyForQuery(entity_type, entity_id) {
      cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps the single body value into SelectSearchBodyFor.
   */
  public fun selectSearchBodyFor(entity_type: String?, entity_id: String?):
      Query<SelectSearchBodyFor> = selectSearchBodyFor(entity_type, entity_id) { body ->
    SelectSearchBodyFor(
      body
    )
  }

  /**
   * Adds one row without checking for an existing entry. Calling it twice for the same type and id
   * leaves two rows, and both match searches. Replacing an entry therefore takes
   * deleteSearchIndexForEntity first, then this insert. The returned QueryResult carries the
   * driver's affected-row count.
   */
  public fun insertSearchIndex(
    entity_type: String?,
    entity_id: String?,
    title: String?,
    body: String?,
  ): QueryResult<Long> {
    // The statement has a fixed cache key because its SQL text never changes. Parameters are bound
    // by zero-based index in the column order listed.
    val result = driver.execute(797_117_339,
        """INSERT INTO search_index (entity_type, entity_id, title, body) VALUES (?, ?, ?, ?)""", 4)
        {
          bindString(0, entity_type)
          bindString(1, entity_id)
          bindString(2, title)
          bindString(3, body)
        }
    // Notifying after the write makes every listener registered on search_index re-run, including
    // live search, count and body queries.
    notifyQueries(797_117_339) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Removes every row for one type and id pair, so duplicates left by repeated inserts go too.
   * Null arguments switch the comparison to IS; for example, (null, "42") deletes rows with a null
   * type and id 42, where = would delete nothing.
   */
  public fun deleteSearchIndexForEntity(entity_type: String?, entity_id: String?): QueryResult<Long>
      {
    // The identifier is null because the SQL text depends on which arguments are null, so one
    // cache key cannot stand for every variant; the statement is prepared each call.
    val result = driver.execute(null,
        """DELETE FROM search_index WHERE entity_type ${ if (entity_type == null) "IS" else "=" } ? AND entity_id ${ if (entity_id == null) "IS" else "=" } ?""",
        2) {
          bindString(0, entity_type)
          bindString(1, entity_id)
        }
    // Notification uses a fixed key and fires whether or not any row was deleted.
    notifyQueries(19_638_947) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Empties the whole table; countSearchIndex returns 0 afterwards until rows are inserted again.
   */
  public fun deleteSearchIndexAll(): QueryResult<Long> {
    val result = driver.execute(1_627_996_024, """DELETE FROM search_index""", 0)
    notifyQueries(1_627_996_024) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Clears all entries of one type; a null type deletes rows whose type is null, through IS.
   */
  public fun deleteSearchIndexForType(entity_type: String?): QueryResult<Long> {
    val result = driver.execute(null,
        """DELETE FROM search_index WHERE entity_type ${ if (entity_type == null) "IS" else "=" } ?""",
        1) {
          bindString(0, entity_type)
        }
    notifyQueries(1_090_979_322) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Removes CUSTOMER entries whose entity_id matches no customer id, so searches stop returning
   * hits that point at missing rows. The type literal confines the delete, leaving entries of
   * other types untouched.
   */
  public fun deleteOrphanCustomerIndex(): QueryResult<Long> {
    val result = driver.execute(1_511_707_211,
        """DELETE FROM search_index WHERE entity_type = 'CUSTOMER' AND entity_id NOT IN (SELECT id FROM customer)""",
        0)
    notifyQueries(1_511_707_211) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Same cleanup for SUPPLIER entries against the supplier table.
   */
  public fun deleteOrphanSupplierIndex(): QueryResult<Long> {
    val result = driver.execute(1_445_289_245,
        """DELETE FROM search_index WHERE entity_type = 'SUPPLIER' AND entity_id NOT IN (SELECT id FROM supplier)""",
        0)
    notifyQueries(1_445_289_245) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Same cleanup for SALES_DOCUMENT entries against sales_document.
   */
  public fun deleteOrphanSalesDocumentIndex(): QueryResult<Long> {
    val result = driver.execute(-560_818_572,
        """DELETE FROM search_index WHERE entity_type = 'SALES_DOCUMENT' AND entity_id NOT IN (SELECT id FROM sales_document)""",
        0)
    notifyQueries(-560_818_572) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Same cleanup for INCOMING_INVOICE entries against incoming_invoice.
   */
  public fun deleteOrphanIncomingInvoiceIndex(): QueryResult<Long> {
    val result = driver.execute(-1_711_758_764,
        """DELETE FROM search_index WHERE entity_type = 'INCOMING_INVOICE' AND entity_id NOT IN (SELECT id FROM incoming_invoice)""",
        0)
    notifyQueries(-1_711_758_764) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Same cleanup for DOCUMENT entries against the document table.
   */
  public fun deleteOrphanDocumentIndex(): QueryResult<Long> {
    val result = driver.execute(945_930_030,
        """DELETE FROM search_index WHERE entity_type = 'DOCUMENT' AND entity_id NOT IN (SELECT id FROM document)""",
        0)
    notifyQueries(945_930_030) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Same cleanup for CATALOG_ITEM entries against catalog_item.
   */
  public fun deleteOrphanCatalogItemIndex(): QueryResult<Long> {
    val result = driver.execute(-1_592_258_737,
        """DELETE FROM search_index WHERE entity_type = 'CATALOG_ITEM' AND entity_id NOT IN (SELECT id FROM catalog_item)""",
        0)
    notifyQueries(-1_592_258_737) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Same cleanup for BANK_TRANSACTION entries against bank_transaction.
   */
  public fun deleteOrphanBankTransactionIndex(): QueryResult<Long> {
    val result = driver.execute(853_362_777,
        """DELETE FROM search_index WHERE entity_type = 'BANK_TRANSACTION' AND entity_id NOT IN (SELECT id FROM bank_transaction)""",
        0)
    notifyQueries(853_362_777) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Same cleanup for JOURNAL_ENTRY entries against journal_entry.
   */
  public fun deleteOrphanJournalEntryIndex(): QueryResult<Long> {
    val result = driver.execute(-474_380_978,
        """DELETE FROM search_index WHERE entity_type = 'JOURNAL_ENTRY' AND entity_id NOT IN (SELECT id FROM journal_entry)""",
        0)
    notifyQueries(-474_380_978) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * The NOTE type is checked against the customer_note table, so renaming either the type literal
   * or the table means changing this statement.
   */
  public fun deleteOrphanNoteIndex(): QueryResult<Long> {
    val result = driver.execute(-1_497_791_945,
        """DELETE FROM search_index WHERE entity_type = 'NOTE' AND entity_id NOT IN (SELECT id FROM customer_note)""",
        0)
    notifyQueries(-1_497_791_945) { emit ->
      emit("search_index")
    }
    return result
  }

  /**
   * Keeps the bound arguments as properties, because execute runs on each execution and again on
   * each re-run after a notification.
   */
  private inner class SearchGlobalQuery<out T : Any>(
    public val search_index: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on search_index alone is enough because the statement reads no other table, and
     * every write method in this class notifies that name.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("search_index", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("search_index", listener = listener)
    }

    /**
     * ORDER BY rank uses the full-text table's rank column, which defaults to bm25 with equal
     * column weights unless the table configures another ranking. Results can therefore order
     * differently from searchRanked when title and body matches compete.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(6_115_617,
        """SELECT entity_type, entity_id, title, body FROM search_index WHERE search_index MATCH ? ORDER BY rank LIMIT ?""",
        mapper, 2) {
      bindString(0, search_index)
      bindLong(1, limit)
    }

    override fun toString(): String = "search.sq:searchGlobal"
  }

  /**
   * Holds the same two arguments as SearchGlobalQuery; only the ORDER BY differs.
   */
  private inner class SearchRankedQuery<out T : Any>(
    public val search_index: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("search_index", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("search_index", listener = listener)
    }

    /**
     * The four bm25 weights apply to the table's columns in their declared order, so reordering
     * the columns changes which column gets which weight. A weight of 0.0 means matches in that
     * column add nothing to the score. Ascending order puts the best matches first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(310_856_521,
        """SELECT entity_type, entity_id, title, body FROM search_index WHERE search_index MATCH ? ORDER BY bm25(search_index, 0.0, 0.0, 6.0, 1.0) LIMIT ?""",
        mapper, 2) {
      bindString(0, search_index)
      bindLong(1, limit)
    }

    override fun toString(): String = "search.sq:searchRanked"
  }

  /**
   * entity_type is kept so execute can both pick IS or = and bind the same value.
   */
  private inner class CountSearchIndexForTypeQuery<out T : Any>(
    public val entity_type: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("search_index", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("search_index", listener = listener)
    }

    /**
     * The identifier is null because the SQL text has two forms, depending on whether entity_type
     * is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT COUNT(*) FROM search_index WHERE entity_type ${ if (entity_type == null) "IS" else "=" } ?""",
        mapper, 1) {
      bindString(0, entity_type)
    }

    override fun toString(): String = "search.sq:countSearchIndexForType"
  }

  /**
   * Listens to customer and address, since an address change alters the joined columns even when
   * the customer row is unchanged.
   */
  private inner class SelectIndexCustomersQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("customer", "address", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("customer", "address", listener = listener)
    }

    /**
     * The first placeholder tests the id for null. With id null, NULL IS NULL is true and all
     * customers pass; with id "c1", the second test keeps only c.id = "c1". since is encoded by
     * the customer updated_at adapter and compared with >=, so a row updated exactly at since is
     * included. The comparison works on the stored form, so it orders correctly only if that
     * encoding sorts in time order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT c.id, c.customer_number, c.company_name, c.first_name, c.last_name, c.email, c.phone, c.vat_id, c.tax_number, c.leitweg_id, c.notes,
    |       a.street, a.postal_code, a.city
    |FROM customer c LEFT JOIN address a ON a.id = c.billing_address_id
    |WHERE (? IS NULL OR c.id ${ if (id == null) "IS" else "=" } ?) AND c.updated_at >= ?
    """.trimMargin(), mapper, 3) {
      // id is bound twice because it fills both placeholders in the WHERE clause.
      bindString(0, id)
      bindString(1, id)
      bindString(2, customerAdapter.updated_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexCustomers"
  }

  /**
   * Listens to supplier and address because the address columns come from the join.
   */
  private inner class SelectIndexSuppliersQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("supplier", "address", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("supplier", "address", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT s.id, s.supplier_number, s.name, s.email, s.phone, s.vat_id, s.tax_number, s.iban, s.notes, a.street, a.postal_code, a.city
    |FROM supplier s LEFT JOIN address a ON a.id = s.address_id
    |WHERE (? IS NULL OR s.id ${ if (id == null) "IS" else "=" } ?) AND s.updated_at >= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, supplierAdapter.updated_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexSuppliers"
  }

  /**
   * Listens to customer as well, since the customer name and number columns come from that table.
   */
  private inner class SelectIndexSalesDocumentsQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sales_document", "customer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sales_document", "customer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT d.id, d.doc_type, d.status, d.number, d.issue_date, d.grand_total_cents, d.due_payable_cents, d.notes,
    |       c.company_name, c.first_name, c.last_name, c.customer_number
    |FROM sales_document d LEFT JOIN customer c ON c.id = d.customer_id
    |WHERE (? IS NULL OR d.id ${ if (id == null) "IS" else "=" } ?) AND d.updated_at >= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, sales_documentAdapter.updated_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexSalesDocuments"
  }

  /**
   * Listens to supplier because supplier_name comes from the join.
   */
  private inner class SelectIndexIncomingInvoicesQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("incoming_invoice", "supplier", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("incoming_invoice", "supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT i.id, i.invoice_number, i.invoice_date, i.gross, i.net, i.payment_status, i.notes, s.name AS supplier_name
    |FROM incoming_invoice i LEFT JOIN supplier s ON s.id = i.supplier_id
    |WHERE (? IS NULL OR i.id ${ if (id == null) "IS" else "=" } ?) AND i.updated_at >= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, incoming_invoiceAdapter.updated_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexIncomingInvoices"
  }

  /**
   * Filters on created_at rather than updated_at, so since selects a document only if it was
   * created at or after that instant, whatever its later changes.
   */
  private inner class SelectIndexDocumentsQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT id, original_filename, sha256, mime_type, document_date, format_tag
    |FROM document
    |WHERE (? IS NULL OR id ${ if (id == null) "IS" else "=" } ?) AND created_at >= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, documentAdapter.created_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexDocuments"
  }

  /**
   * Reads only catalog_item and filters on updated_at, like the customer and supplier queries.
   */
  private inner class SelectIndexCatalogItemsQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("catalog_item", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("catalog_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT id, sku, name, description, notes, item_type
    |FROM catalog_item
    |WHERE (? IS NULL OR id ${ if (id == null) "IS" else "=" } ?) AND updated_at >= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, catalog_itemAdapter.updated_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexCatalogItems"
  }

  /**
   * Filters on created_at, so since selects a transaction by its creation time only.
   */
  private inner class SelectIndexBankTransactionsQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("bank_transaction", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("bank_transaction", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT t.id, t.booking_date, t.amount_cents, t.counterparty_name, t.counterparty_iban, t.reference, t.end_to_end_reference, t.status
    |FROM bank_transaction t
    |WHERE (? IS NULL OR t.id ${ if (id == null) "IS" else "=" } ?) AND t.created_at >= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, bank_transactionAdapter.created_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexBankTransactions"
  }

  /**
   * Listens to journal_entry_line too, because total_debit is summed from that table and changes
   * when lines change.
   */
  private inner class SelectIndexJournalEntriesQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("journal_entry", "journal_entry_line", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("journal_entry", "journal_entry_line", listener = listener)
    }

    /**
     * For example, lines with debit 100 and 250 give total_debit 350, and an entry without lines
     * gives 0. The since filter uses created_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT j.id, j.booking_date, j.description, j.reference, j.status,
    |       (SELECT COALESCE(SUM(l.debit), 0) FROM journal_entry_line l WHERE l.journal_entry_id = j.id) AS total_debit
    |FROM journal_entry j
    |WHERE (? IS NULL OR j.id ${ if (id == null) "IS" else "=" } ?) AND j.created_at >= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, journal_entryAdapter.created_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexJournalEntries"
  }

  /**
   * Listens to customer because the name columns come from the join. The since filter uses the
   * note's created_at.
   */
  private inner class SelectIndexNotesQuery<out T : Any>(
    public val id: String?,
    public val since: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("customer_note", "customer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("customer_note", "customer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT n.id, n.body, n.customer_id, c.company_name, c.first_name, c.last_name
    |FROM customer_note n LEFT JOIN customer c ON c.id = n.customer_id
    |WHERE (? IS NULL OR n.id ${ if (id == null) "IS" else "=" } ?) AND n.created_at >= ?
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, customer_noteAdapter.created_atAdapter.encode(since))
    }

    override fun toString(): String = "search.sq:selectIndexNotes"
  }

  /**
   * Listens only to customer_note, the single table the statement reads.
   */
  private inner class SelectNoteCustomerIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("customer_note", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("customer_note", listener = listener)
    }

    /**
     * A fixed cache key fits here because no nullable parameter changes the SQL text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_133_054_723,
        """SELECT customer_id FROM customer_note WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "search.sq:selectNoteCustomerId"
  }

  /**
   * Keeps both arguments so execute can pick IS or = for each one and bind the same values.
   */
  private inner class SelectSearchBodyForQuery<out T : Any>(
    public val entity_type: String?,
    public val entity_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("search_index", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("search_index", listener = listener)
    }

    /**
     * The identifier is null because the SQL varies with two null checks, giving four possible
     * texts.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT body FROM search_index WHERE entity_type ${ if (entity_type == null) "IS" else "=" } ? AND entity_id ${ if (entity_id == null) "IS" else "=" } ? LIMIT 1""",
        mapper, 2) {
      bindString(0, entity_type)
      bindString(1, entity_id)
    }

    override fun toString(): String = "search.sq:selectSearchBodyFor"
  }
}
