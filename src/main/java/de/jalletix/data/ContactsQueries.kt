/*
 * Gives the contact screens typed SQLDelight access to their tables: every read is a Query object
 * that binds its arguments, runs its SQL only when executed and maps each cursor row, while every
 * write runs one statement at once through the driver. Each read comes as a pair, a generic
 * function taking a mapper lambda over the decoded columns and an overload that passes a row-class
 * constructor into it. The table names the writes hand to notifyQueries and the names the query
 * classes pass to addListener must be spelled alike, or a live query misses changes. Merging a
 * contact spreads over several calls: the reassign functions move contact persons, notes, sales
 * documents or incoming invoices to the surviving id, addEntityTag can move tags, and
 * setCustomerMergedInto or setSupplierMergedInto marks the duplicate. Contact numbers need
 * seedContactNumberCounter before selectContactNumberCounter finds a row, and
 * incrementContactNumberCounter writes back a value the caller computed.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import kotlinx.datetime.LocalDate
import kotlin.time.Instant

/**
 * Typed read and write access to the contact tables: customer, supplier, address, contact_person,
 * tag and entity_tag, customer_note, contact_number_counter, import_mapping_template and
 * customer_ui_state, plus the lookups the contact screens make in sales_document,
 * payment_allocation, incoming_invoice, account and tax_code. Timestamp, date and money columns
 * go through the supplied adapters. Every write notifies the table it changed, so live queries on
 * that table run again.
 */
public class ContactsQueries(
  driver: SqlDriver,
  private val customerAdapter: Customer.Adapter,
  private val supplierAdapter: Supplier.Adapter,
  private val customer_noteAdapter: Customer_note.Adapter,
  private val import_mapping_templateAdapter: Import_mapping_template.Adapter,
  private val sales_documentAdapter: Sales_document.Adapter,
  private val payment_allocationAdapter: Payment_allocation.Adapter,
  private val tax_codeAdapter: Tax_code.Adapter,
) : TransacterImpl(driver) {
  /**
   * Maps one customer row, found by primary key, into the caller's type. Cursor indexes 0 to 25
   * follow the column order of the SELECT in SelectCustomerByIdQuery, so moving or adding a column
   * there means shifting these indexes and those in every other customer mapper. A !! marks a
   * column read as never NULL; a NULL there throws NullPointerException while the row is mapped,
   * not when the query is built. payment_terms_days at 17 stays nullable, and both timestamps are
   * stored as text and turned into Instant by the customer adapter.
   */
  public fun <T : Any> selectCustomerById(
    id: String,
    mapper: (
      id: String,
      company_id: String,
      customer_number: String,
      type: String,
      company_name: String?,
      first_name: String?,
      last_name: String?,
      billing_address_id: String?,
      shipping_address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      language: String,
      currency: String,
      payment_terms_days: Long?,
      tax_handling: String,
      leitweg_id: String?,
      invoice_format: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectCustomerByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23),
      customerAdapter.created_atAdapter.decode(cursor.getString(24)!!),
      customerAdapter.updated_atAdapter.decode(cursor.getString(25)!!)
    )
  }

  /**
   * Feeds the Customer constructor into the generic overload, so callers that want the row class
   * need no lambda of their own.
   */
  public fun selectCustomerById(id: String): Query<Customer> = selectCustomerById(id) {
      // These names bind by position only: their order must match the generic mapper's, and
      // swapping two String parameters would still compile while filling the wrong Customer
      // fields. The underscore on id_ keeps the row id from shadowing the id argument.
      id_, company_id, customer_number, type, company_name, first_name, last_name,
      billing_address_id, shipping_address_id, email, phone, website, vat_id, tax_number,
      country_code, language, currency, payment_terms_days, tax_handling, leitweg_id,
      invoice_format, notes, archived, merged_into_id, created_at, updated_at ->
    Customer(
      id_,
      company_id,
      customer_number,
      type,
      company_name,
      first_name,
      last_name,
      billing_address_id,
      shipping_address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      language,
      currency,
      payment_terms_days,
      tax_handling,
      leitweg_id,
      invoice_format,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Finds a customer by number inside one company. The SQL has no LIMIT, so if two rows ever
   * shared company_id and customer_number, executeAsOne or executeAsOneOrNull would throw instead
   * of picking one. Archived and merged customers are not filtered out.
   */
  public fun <T : Any> selectCustomerByNumber(
    company_id: String,
    customer_number: String,
    mapper: (
      id: String,
      company_id: String,
      customer_number: String,
      type: String,
      company_name: String?,
      first_name: String?,
      last_name: String?,
      billing_address_id: String?,
      shipping_address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      language: String,
      currency: String,
      payment_terms_days: Long?,
      tax_handling: String,
      leitweg_id: String?,
      invoice_format: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectCustomerByNumberQuery(company_id, customer_number) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23),
      customerAdapter.created_atAdapter.decode(cursor.getString(24)!!),
      customerAdapter.updated_atAdapter.decode(cursor.getString(25)!!)
    )
  }

  /**
   * Row-class overload of the number lookup.
   */
  public fun selectCustomerByNumber(company_id: String, customer_number: String): Query<Customer> =
      selectCustomerByNumber(company_id, customer_number) {
      // company_id_ and customer_number_ are renamed so they do not shadow the lookup arguments of
      // this function; they carry the row's own values.
      id, company_id_, customer_number_, type, company_name, first_name, last_name,
      billing_address_id, shipping_address_id, email, phone, website, vat_id, tax_number,
      country_code, language, currency, payment_terms_days, tax_handling, leitweg_id,
      invoice_format, notes, archived, merged_into_id, created_at, updated_at ->
    Customer(
      id,
      company_id_,
      customer_number_,
      type,
      company_name,
      first_name,
      last_name,
      billing_address_id,
      shipping_address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      language,
      currency,
      payment_terms_days,
      tax_handling,
      leitweg_id,
      invoice_format,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Matches vat_id with plain equality, with no case folding or space removal, unlike the e-mail
   * and IBAN lookups. Example: two unmerged rows share vat_id X; row A is archived and older, row
   * B is active and newer. ORDER BY archived puts B (0) before A (1), and created_at only breaks
   * ties between rows with the same flag, so B is returned.
   */
  public fun <T : Any> selectCustomerByVatId(
    company_id: String,
    vat_id: String,
    mapper: (
      id: String,
      company_id: String,
      customer_number: String,
      type: String,
      company_name: String?,
      first_name: String?,
      last_name: String?,
      billing_address_id: String?,
      shipping_address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      language: String,
      currency: String,
      payment_terms_days: Long?,
      tax_handling: String,
      leitweg_id: String?,
      invoice_format: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectCustomerByVatIdQuery(company_id, vat_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23),
      customerAdapter.created_atAdapter.decode(cursor.getString(24)!!),
      customerAdapter.updated_atAdapter.decode(cursor.getString(25)!!)
    )
  }

  /**
   * Row-class overload of the VAT id lookup.
   */
  public fun selectCustomerByVatId(company_id: String, vat_id: String): Query<Customer> =
      selectCustomerByVatId(company_id, vat_id) {
      // vat_id_ carries the row's stored value, renamed so it does not shadow the argument.
      id, company_id_, customer_number, type, company_name, first_name, last_name,
      billing_address_id, shipping_address_id, email, phone, website, vat_id_, tax_number,
      country_code, language, currency, payment_terms_days, tax_handling, leitweg_id,
      invoice_format, notes, archived, merged_into_id, created_at, updated_at ->
    Customer(
      id,
      company_id_,
      customer_number,
      type,
      company_name,
      first_name,
      last_name,
      billing_address_id,
      shipping_address_id,
      email,
      phone,
      website,
      vat_id_,
      tax_number,
      country_code,
      language,
      currency,
      payment_terms_days,
      tax_handling,
      leitweg_id,
      invoice_format,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * The e-mail is bound as given; lower() on both sides in the SQL does the case folding, so the
   * caller need not normalise it. SQLite's built-in lower() folds only ASCII letters unless an
   * extension replaces it, so addresses that differ in the case of non-ASCII letters do not match.
   * Surrounding spaces are not trimmed either.
   */
  public fun <T : Any> selectCustomerByEmail(
    company_id: String,
    email: String,
    mapper: (
      id: String,
      company_id: String,
      customer_number: String,
      type: String,
      company_name: String?,
      first_name: String?,
      last_name: String?,
      billing_address_id: String?,
      shipping_address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      language: String,
      currency: String,
      payment_terms_days: Long?,
      tax_handling: String,
      leitweg_id: String?,
      invoice_format: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectCustomerByEmailQuery(company_id, email) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23),
      customerAdapter.created_atAdapter.decode(cursor.getString(24)!!),
      customerAdapter.updated_atAdapter.decode(cursor.getString(25)!!)
    )
  }

  /**
   * Row-class overload of the e-mail lookup.
   */
  public fun selectCustomerByEmail(company_id: String, email: String): Query<Customer> =
      selectCustomerByEmail(company_id, email) {
      // email_ holds the stored spelling, which may differ in case from the argument the lookup
      // matched.
      id, company_id_, customer_number, type, company_name, first_name, last_name,
      billing_address_id, shipping_address_id, email_, phone, website, vat_id, tax_number,
      country_code, language, currency, payment_terms_days, tax_handling, leitweg_id,
      invoice_format, notes, archived, merged_into_id, created_at, updated_at ->
    Customer(
      id,
      company_id_,
      customer_number,
      type,
      company_name,
      first_name,
      last_name,
      billing_address_id,
      shipping_address_id,
      email_,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      language,
      currency,
      payment_terms_days,
      tax_handling,
      leitweg_id,
      invoice_format,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Unlike the single-row lookups this returns a list: every customer of the company that is
   * neither archived nor merged, ordered by customer number. Once setCustomerArchived(true) or
   * setCustomerMergedInto runs for a customer, it drops out of the next scan, and because the
   * query listens on customer a live scan runs again on its own.
   */
  public fun <T : Any> selectActiveCustomersForDuplicateScan(
    company_id: String,
    mapper: (
      id: String,
      company_id: String,
      customer_number: String,
      type: String,
      company_name: String?,
      first_name: String?,
      last_name: String?,
      billing_address_id: String?,
      shipping_address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      language: String,
      currency: String,
      payment_terms_days: Long?,
      tax_handling: String,
      leitweg_id: String?,
      invoice_format: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectActiveCustomersForDuplicateScanQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23),
      customerAdapter.created_atAdapter.decode(cursor.getString(24)!!),
      customerAdapter.updated_atAdapter.decode(cursor.getString(25)!!)
    )
  }

  /**
   * Row-class overload of the customer duplicate scan.
   */
  public fun selectActiveCustomersForDuplicateScan(company_id: String): Query<Customer> =
      selectActiveCustomersForDuplicateScan(company_id) {
      // Same positional order as every other customer mapper; company_id_ avoids shadowing the
      // argument.
      id, company_id_, customer_number, type, company_name, first_name, last_name,
      billing_address_id, shipping_address_id, email, phone, website, vat_id, tax_number,
      country_code, language, currency, payment_terms_days, tax_handling, leitweg_id,
      invoice_format, notes, archived, merged_into_id, created_at, updated_at ->
    Customer(
      id,
      company_id_,
      customer_number,
      type,
      company_name,
      first_name,
      last_name,
      billing_address_id,
      shipping_address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      language,
      currency,
      payment_terms_days,
      tax_handling,
      leitweg_id,
      invoice_format,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Every customer of the company, archived and merged ones included, so names stay
   * resolvable for old bookings.
   */
  public fun <T : Any> selectCustomersByCompany(
    company_id: String,
    mapper: (
      id: String,
      company_id: String,
      customer_number: String,
      type: String,
      company_name: String?,
      first_name: String?,
      last_name: String?,
      billing_address_id: String?,
      shipping_address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      language: String,
      currency: String,
      payment_terms_days: Long?,
      tax_handling: String,
      leitweg_id: String?,
      invoice_format: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectCustomersByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23),
      customerAdapter.created_atAdapter.decode(cursor.getString(24)!!),
      customerAdapter.updated_atAdapter.decode(cursor.getString(25)!!)
    )
  }

  /**
   * Row-class overload of the full company list, archived and merged customers included.
   */
  public fun selectCustomersByCompany(company_id: String): Query<Customer> =
      selectCustomersByCompany(company_id) {
      // company_id_ is the row's value; the query only returns rows whose company equals the
      // argument.
      id, company_id_, customer_number, type, company_name, first_name, last_name,
      billing_address_id, shipping_address_id, email, phone, website, vat_id, tax_number,
      country_code, language, currency, payment_terms_days, tax_handling, leitweg_id,
      invoice_format, notes, archived, merged_into_id, created_at, updated_at ->
    Customer(
      id,
      company_id_,
      customer_number,
      type,
      company_name,
      first_name,
      last_name,
      billing_address_id,
      shipping_address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      language,
      currency,
      payment_terms_days,
      tax_handling,
      leitweg_id,
      invoice_format,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Returns one page of the customer list. limit and offset go straight into LIMIT ? OFFSET ?:
   * page 3 at 25 rows per page is limit 25, offset 50. Rows are ordered by customer_number, so
   * pages line up between calls as long as no customer is added or renumbered in between. The
   * mapper's archived parameter is the row's flag, not the archived filter argument.
   */
  public fun <T : Any> selectCustomersPage(
    companyId: String,
    archived: Boolean?,
    queryText: String?,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      company_id: String,
      customer_number: String,
      type: String,
      company_name: String?,
      first_name: String?,
      last_name: String?,
      billing_address_id: String?,
      shipping_address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      language: String,
      currency: String,
      payment_terms_days: Long?,
      tax_handling: String,
      leitweg_id: String?,
      invoice_format: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectCustomersPageQuery(companyId, archived, queryText, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23),
      customerAdapter.created_atAdapter.decode(cursor.getString(24)!!),
      customerAdapter.updated_atAdapter.decode(cursor.getString(25)!!)
    )
  }

  /**
   * Row-class overload of the page query with the same five arguments.
   */
  public fun selectCustomersPage(
    companyId: String,
    archived: Boolean?,
    queryText: String?,
    limit: Long,
    offset: Long,
  ): Query<Customer> = selectCustomersPage(companyId, archived, queryText, limit, offset) {
      // archived_ is renamed so the row's flag does not shadow the archived filter; the Customer
      // gets the row's value, not the filter.
      id, company_id, customer_number, type, company_name, first_name, last_name,
      billing_address_id, shipping_address_id, email, phone, website, vat_id, tax_number,
      country_code, language, currency, payment_terms_days, tax_handling, leitweg_id,
      invoice_format, notes, archived_, merged_into_id, created_at, updated_at ->
    Customer(
      id,
      company_id,
      customer_number,
      type,
      company_name,
      first_name,
      last_name,
      billing_address_id,
      shipping_address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      language,
      currency,
      payment_terms_days,
      tax_handling,
      leitweg_id,
      invoice_format,
      notes,
      archived_,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Counts what selectCustomersPage would list without LIMIT and OFFSET. COUNT(*) yields one row
   * even when nothing matches, holding 0, so getLong(0)!! does not throw. With 51 matches and 25
   * per page, a caller ends up with three pages, the last holding one row.
   */
  public fun countCustomers(
    companyId: String,
    archived: Boolean?,
    queryText: String?,
  ): Query<Long> = CountCustomersQuery(companyId, archived, queryText) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Maps one supplier row found by primary key. Indexes 0 to 21 follow the SELECT in
   * SelectSupplierByIdQuery; besides id, company and number, name at 3 and country_code at 10 are
   * the non-null text columns, payment_terms_days at 14 is read as a nullable Long, and the
   * timestamps go through the supplier adapter, not the customer one.
   */
  public fun <T : Any> selectSupplierById(
    id: String,
    mapper: (
      id: String,
      company_id: String,
      supplier_number: String,
      name: String,
      address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      iban: String?,
      bic: String?,
      bank_name: String?,
      payment_terms_days: Long?,
      default_expense_account_id: String?,
      vat_default_tax_code_id: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectSupplierByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getBoolean(18)!!,
      cursor.getString(19),
      supplierAdapter.created_atAdapter.decode(cursor.getString(20)!!),
      supplierAdapter.updated_atAdapter.decode(cursor.getString(21)!!)
    )
  }

  /**
   * Row-class overload; id_ avoids shadowing the id argument.
   */
  public fun selectSupplierById(id: String): Query<Supplier> = selectSupplierById(id) {
      // Positional like the customer mappers: the order has to match the generic lambda, and
      // adjacent String parameters such as iban and bic would swap silently if reordered.
      id_, company_id, supplier_number, name, address_id, email, phone, website, vat_id, tax_number,
      country_code, iban, bic, bank_name, payment_terms_days, default_expense_account_id,
      vat_default_tax_code_id, notes, archived, merged_into_id, created_at, updated_at ->
    Supplier(
      id_,
      company_id,
      supplier_number,
      name,
      address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      iban,
      bic,
      bank_name,
      payment_terms_days,
      default_expense_account_id,
      vat_default_tax_code_id,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Number lookup within one company with no LIMIT, so a repeated pair of company_id and
   * supplier_number would make executeAsOne fail. Archived and merged suppliers are included.
   */
  public fun <T : Any> selectSupplierByNumber(
    company_id: String,
    supplier_number: String,
    mapper: (
      id: String,
      company_id: String,
      supplier_number: String,
      name: String,
      address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      iban: String?,
      bic: String?,
      bank_name: String?,
      payment_terms_days: Long?,
      default_expense_account_id: String?,
      vat_default_tax_code_id: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectSupplierByNumberQuery(company_id, supplier_number) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getBoolean(18)!!,
      cursor.getString(19),
      supplierAdapter.created_atAdapter.decode(cursor.getString(20)!!),
      supplierAdapter.updated_atAdapter.decode(cursor.getString(21)!!)
    )
  }

  /**
   * Row-class overload of the supplier number lookup.
   */
  public fun selectSupplierByNumber(company_id: String, supplier_number: String): Query<Supplier> =
      selectSupplierByNumber(company_id, supplier_number) {
      // The renamed company_id_ and supplier_number_ hold the row's values and keep the arguments
      // unshadowed.
      id, company_id_, supplier_number_, name, address_id, email, phone, website, vat_id,
      tax_number, country_code, iban, bic, bank_name, payment_terms_days,
      default_expense_account_id, vat_default_tax_code_id, notes, archived, merged_into_id,
      created_at, updated_at ->
    Supplier(
      id,
      company_id_,
      supplier_number_,
      name,
      address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      iban,
      bic,
      bank_name,
      payment_terms_days,
      default_expense_account_id,
      vat_default_tax_code_id,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Supplier VAT lookup with the same rules as the customer one: plain equality on vat_id, merged
   * rows left out, at most one row, active before archived and older before newer within the same
   * flag.
   */
  public fun <T : Any> selectSupplierByVatId(
    company_id: String,
    vat_id: String,
    mapper: (
      id: String,
      company_id: String,
      supplier_number: String,
      name: String,
      address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      iban: String?,
      bic: String?,
      bank_name: String?,
      payment_terms_days: Long?,
      default_expense_account_id: String?,
      vat_default_tax_code_id: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectSupplierByVatIdQuery(company_id, vat_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getBoolean(18)!!,
      cursor.getString(19),
      supplierAdapter.created_atAdapter.decode(cursor.getString(20)!!),
      supplierAdapter.updated_atAdapter.decode(cursor.getString(21)!!)
    )
  }

  /**
   * Row-class overload of the supplier VAT lookup.
   */
  public fun selectSupplierByVatId(company_id: String, vat_id: String): Query<Supplier> =
      selectSupplierByVatId(company_id, vat_id) {
      // vat_id_ is the stored value, renamed to keep the argument visible.
      id, company_id_, supplier_number, name, address_id, email, phone, website, vat_id_,
      tax_number, country_code, iban, bic, bank_name, payment_terms_days,
      default_expense_account_id, vat_default_tax_code_id, notes, archived, merged_into_id,
      created_at, updated_at ->
    Supplier(
      id,
      company_id_,
      supplier_number,
      name,
      address_id,
      email,
      phone,
      website,
      vat_id_,
      tax_number,
      country_code,
      iban,
      bic,
      bank_name,
      payment_terms_days,
      default_expense_account_id,
      vat_default_tax_code_id,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Case-insensitive through lower() on both sides, with at most one unmerged row; the argument is
   * bound untouched.
   */
  public fun <T : Any> selectSupplierByEmail(
    company_id: String,
    email: String,
    mapper: (
      id: String,
      company_id: String,
      supplier_number: String,
      name: String,
      address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      iban: String?,
      bic: String?,
      bank_name: String?,
      payment_terms_days: Long?,
      default_expense_account_id: String?,
      vat_default_tax_code_id: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectSupplierByEmailQuery(company_id, email) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getBoolean(18)!!,
      cursor.getString(19),
      supplierAdapter.created_atAdapter.decode(cursor.getString(20)!!),
      supplierAdapter.updated_atAdapter.decode(cursor.getString(21)!!)
    )
  }

  /**
   * Row-class overload of the supplier e-mail lookup.
   */
  public fun selectSupplierByEmail(company_id: String, email: String): Query<Supplier> =
      selectSupplierByEmail(company_id, email) {
      // email_ is the stored spelling, whatever its case.
      id, company_id_, supplier_number, name, address_id, email_, phone, website, vat_id,
      tax_number, country_code, iban, bic, bank_name, payment_terms_days,
      default_expense_account_id, vat_default_tax_code_id, notes, archived, merged_into_id,
      created_at, updated_at ->
    Supplier(
      id,
      company_id_,
      supplier_number,
      name,
      address_id,
      email_,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      iban,
      bic,
      bank_name,
      payment_terms_days,
      default_expense_account_id,
      vat_default_tax_code_id,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * The iban argument is bound as typed. replace() only removes the ordinary space character, so
   * tabs or non-breaking spaces in the argument or the stored value still block a match. Like the
   * VAT and e-mail lookups it skips merged suppliers and returns at most one row.
   */
  public fun <T : Any> selectSupplierByIban(
    company_id: String,
    iban: String,
    mapper: (
      id: String,
      company_id: String,
      supplier_number: String,
      name: String,
      address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      iban: String?,
      bic: String?,
      bank_name: String?,
      payment_terms_days: Long?,
      default_expense_account_id: String?,
      vat_default_tax_code_id: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectSupplierByIbanQuery(company_id, iban) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getBoolean(18)!!,
      cursor.getString(19),
      supplierAdapter.created_atAdapter.decode(cursor.getString(20)!!),
      supplierAdapter.updated_atAdapter.decode(cursor.getString(21)!!)
    )
  }

  /**
   * Row-class overload of the IBAN lookup.
   */
  public fun selectSupplierByIban(company_id: String, iban: String): Query<Supplier> =
      selectSupplierByIban(company_id, iban) {
      // iban_ holds the stored spelling with its original spaces and case, not the normalised form
      // used for matching.
      id, company_id_, supplier_number, name, address_id, email, phone, website, vat_id, tax_number,
      country_code, iban_, bic, bank_name, payment_terms_days, default_expense_account_id,
      vat_default_tax_code_id, notes, archived, merged_into_id, created_at, updated_at ->
    Supplier(
      id,
      company_id_,
      supplier_number,
      name,
      address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      iban_,
      bic,
      bank_name,
      payment_terms_days,
      default_expense_account_id,
      vat_default_tax_code_id,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Active, unmerged suppliers of the company, ordered by name rather than by number as the
   * customer scan is.
   */
  public fun <T : Any> selectActiveSuppliersForDuplicateScan(
    company_id: String,
    mapper: (
      id: String,
      company_id: String,
      supplier_number: String,
      name: String,
      address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      iban: String?,
      bic: String?,
      bank_name: String?,
      payment_terms_days: Long?,
      default_expense_account_id: String?,
      vat_default_tax_code_id: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectActiveSuppliersForDuplicateScanQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getBoolean(18)!!,
      cursor.getString(19),
      supplierAdapter.created_atAdapter.decode(cursor.getString(20)!!),
      supplierAdapter.updated_atAdapter.decode(cursor.getString(21)!!)
    )
  }

  /**
   * Row-class overload of the supplier duplicate scan.
   */
  public fun selectActiveSuppliersForDuplicateScan(company_id: String): Query<Supplier> =
      selectActiveSuppliersForDuplicateScan(company_id) {
      // Same positional order as the other supplier mappers.
      id, company_id_, supplier_number, name, address_id, email, phone, website, vat_id, tax_number,
      country_code, iban, bic, bank_name, payment_terms_days, default_expense_account_id,
      vat_default_tax_code_id, notes, archived, merged_into_id, created_at, updated_at ->
    Supplier(
      id,
      company_id_,
      supplier_number,
      name,
      address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      iban,
      bic,
      bank_name,
      payment_terms_days,
      default_expense_account_id,
      vat_default_tax_code_id,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * All suppliers of the company by name, archived and merged ones included, since this query
   * filters on company_id alone.
   */
  public fun <T : Any> selectSuppliersByCompany(
    company_id: String,
    mapper: (
      id: String,
      company_id: String,
      supplier_number: String,
      name: String,
      address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      iban: String?,
      bic: String?,
      bank_name: String?,
      payment_terms_days: Long?,
      default_expense_account_id: String?,
      vat_default_tax_code_id: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectSuppliersByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getBoolean(18)!!,
      cursor.getString(19),
      supplierAdapter.created_atAdapter.decode(cursor.getString(20)!!),
      supplierAdapter.updated_atAdapter.decode(cursor.getString(21)!!)
    )
  }

  /**
   * Row-class overload of the full supplier list.
   */
  public fun selectSuppliersByCompany(company_id: String): Query<Supplier> =
      selectSuppliersByCompany(company_id) {
      // company_id_ avoids shadowing the argument.
      id, company_id_, supplier_number, name, address_id, email, phone, website, vat_id, tax_number,
      country_code, iban, bic, bank_name, payment_terms_days, default_expense_account_id,
      vat_default_tax_code_id, notes, archived, merged_into_id, created_at, updated_at ->
    Supplier(
      id,
      company_id_,
      supplier_number,
      name,
      address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      iban,
      bic,
      bank_name,
      payment_terms_days,
      default_expense_account_id,
      vat_default_tax_code_id,
      notes,
      archived,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * One page of the supplier list. The search text is matched in the number, name and e-mail only;
   * an IBAN or VAT id typed into the search finds nothing unless it also occurs in those fields.
   * limit and offset work as in selectCustomersPage, but rows are ordered by name.
   */
  public fun <T : Any> selectSuppliersPage(
    companyId: String,
    archived: Boolean?,
    queryText: String?,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      company_id: String,
      supplier_number: String,
      name: String,
      address_id: String?,
      email: String?,
      phone: String?,
      website: String?,
      vat_id: String?,
      tax_number: String?,
      country_code: String,
      iban: String?,
      bic: String?,
      bank_name: String?,
      payment_terms_days: Long?,
      default_expense_account_id: String?,
      vat_default_tax_code_id: String?,
      notes: String?,
      archived: Boolean,
      merged_into_id: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectSuppliersPageQuery(companyId, archived, queryText, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getBoolean(18)!!,
      cursor.getString(19),
      supplierAdapter.created_atAdapter.decode(cursor.getString(20)!!),
      supplierAdapter.updated_atAdapter.decode(cursor.getString(21)!!)
    )
  }

  /**
   * Row-class overload of the supplier page.
   */
  public fun selectSuppliersPage(
    companyId: String,
    archived: Boolean?,
    queryText: String?,
    limit: Long,
    offset: Long,
  ): Query<Supplier> = selectSuppliersPage(companyId, archived, queryText, limit, offset) {
      // archived_ is the row's flag, kept apart from the archived filter argument.
      id, company_id, supplier_number, name, address_id, email, phone, website, vat_id, tax_number,
      country_code, iban, bic, bank_name, payment_terms_days, default_expense_account_id,
      vat_default_tax_code_id, notes, archived_, merged_into_id, created_at, updated_at ->
    Supplier(
      id,
      company_id,
      supplier_number,
      name,
      address_id,
      email,
      phone,
      website,
      vat_id,
      tax_number,
      country_code,
      iban,
      bic,
      bank_name,
      payment_terms_days,
      default_expense_account_id,
      vat_default_tax_code_id,
      notes,
      archived_,
      merged_into_id,
      created_at,
      updated_at
    )
  }

  /**
   * Total for the supplier list under the same filter as selectSuppliersPage; COUNT(*) yields one
   * row even on no match, so the !! holds.
   */
  public fun countSuppliers(
    companyId: String,
    archived: Boolean?,
    queryText: String?,
  ): Query<Long> = CountSuppliersQuery(companyId, archived, queryText) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads one address by id. The address rows carry no company or owner column in this class; they
   * are reached through billing_address_id and shipping_address_id of a customer or address_id of
   * a supplier. address_line2 at index 2 is the only nullable column.
   */
  public fun <T : Any> selectAddressById(
    id: String,
    mapper: (
      id: String,
      street: String,
      address_line2: String?,
      postal_code: String,
      city: String,
      country_code: String,
    ) -> T,
  ): Query<T> = SelectAddressByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Row-class overload of the address lookup.
   */
  public fun selectAddressById(id: String): Query<Address> = selectAddressById(id) {
      // id_ avoids shadowing the id argument.
      id_, street, address_line2, postal_code, city, country_code ->
    Address(
      id_,
      street,
      address_line2,
      postal_code,
      city,
      country_code
    )
  }

  /**
   * Lists the contact persons of one owner, by name. owner_type and owner_id are compared as plain
   * strings, so the type text has to be spelled exactly as it was at insertContactPerson or
   * reassignContactPersonsOwner. An owner with no persons gives an empty list.
   */
  public fun <T : Any> selectContactPersonsByOwner(
    owner_type: String,
    owner_id: String,
    mapper: (
      id: String,
      owner_type: String,
      owner_id: String,
      name: String,
      role: String?,
      email: String?,
      phone: String?,
    ) -> T,
  ): Query<T> = SelectContactPersonsByOwnerQuery(owner_type, owner_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Row-class overload of the contact person list.
   */
  public fun selectContactPersonsByOwner(
    owner_type: String,
    owner_id: String,
  ): Query<Contact_person> = selectContactPersonsByOwner(owner_type, owner_id) {
      // owner_type_ and owner_id_ are the row's values, equal to the filter arguments they were
      // matched on.
      id, owner_type_, owner_id_, name, role, email, phone ->
    Contact_person(
      id,
      owner_type_,
      owner_id_,
      name,
      role,
      email,
      phone
    )
  }

  /**
   * Notes of one customer, newest first. Only customer_id is filtered; the company_id each note
   * carries is returned but not checked here. created_at is decoded from text by the note adapter.
   */
  public fun <T : Any> selectCustomerNotes(
    customer_id: String,
    mapper: (
      id: String,
      company_id: String,
      customer_id: String,
      body: String,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectCustomerNotesQuery(customer_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      customer_noteAdapter.created_atAdapter.decode(cursor.getString(4)!!)
    )
  }

  /**
   * Row-class overload of the note list.
   */
  public fun selectCustomerNotes(customer_id: String): Query<Customer_note> =
      selectCustomerNotes(customer_id) {
      // customer_id_ avoids shadowing the argument.
      id, company_id, customer_id_, body, created_at ->
    Customer_note(
      id,
      company_id,
      customer_id_,
      body,
      created_at
    )
  }

  /**
   * Reads the next number to hand out for a company and kind. Before seedContactNumberCounter has
   * run for that pair there is no row, so executeAsOne throws and executeAsOneOrNull returns null;
   * a stored NULL in next_number would throw at the !!.
   */
  public fun selectContactNumberCounter(company_id: String, kind: String): Query<Long> =
      SelectContactNumberCounterQuery(company_id, kind) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads the stored list selection of one company. Two empty cases differ: no row at all, where
   * executeAsOneOrNull gives null, and a row whose selected_customer_id is null because it was
   * saved with nothing selected.
   */
  public fun <T : Any> selectCustomerUiState(
    company_id: String,
    mapper: (
      selected_customer_id: String?,
    ) -> T,
  ): Query<T> = SelectCustomerUiStateQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps the single column in SelectCustomerUiState, so the two empty cases stay apart: a null
   * object versus an object holding null.
   */
  public fun selectCustomerUiState(company_id: String): Query<SelectCustomerUiState> =
      selectCustomerUiState(company_id) {
      // The only column, passed through as read.
      selected_customer_id ->
    SelectCustomerUiState(
      selected_customer_id
    )
  }

  /**
   * Every tag of the company in name order, whether or not any entity uses it.
   */
  public fun <T : Any> selectTagsByCompany(
    company_id: String,
    mapper: (
      id: String,
      company_id: String,
      name: String,
    ) -> T,
  ): Query<T> = SelectTagsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Row-class overload of the company tag list.
   */
  public fun selectTagsByCompany(company_id: String): Query<Tag> = selectTagsByCompany(company_id) {
      // company_id_ avoids shadowing the argument.
      id, company_id_, name ->
    Tag(
      id,
      company_id_,
      name
    )
  }

  /**
   * Finds a tag by name within a company. insertTag is a plain INSERT, so this lookup is the way
   * for a caller to reuse an existing tag instead of inserting the same name again.
   */
  public fun <T : Any> selectTagByName(
    company_id: String,
    name: String,
    mapper: (
      id: String,
      company_id: String,
      name: String,
    ) -> T,
  ): Query<T> = SelectTagByNameQuery(company_id, name) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Row-class overload of the name lookup.
   */
  public fun selectTagByName(company_id: String, name: String): Query<Tag> =
      selectTagByName(company_id, name) {
      // name_ is the stored name the match found.
      id, company_id_, name_ ->
    Tag(
      id,
      company_id_,
      name_
    )
  }

  /**
   * Tags attached to one entity, joined through entity_tag and ordered by tag name. The query
   * class listens on both tables, so a change in either makes a live result run again.
   */
  public fun <T : Any> selectTagsForEntity(
    entity_type: String,
    entity_id: String,
    mapper: (
      id: String,
      company_id: String,
      name: String,
    ) -> T,
  ): Query<T> = SelectTagsForEntityQuery(entity_type, entity_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Row-class overload of the entity tag list.
   */
  public fun selectTagsForEntity(entity_type: String, entity_id: String): Query<Tag> =
      selectTagsForEntity(entity_type, entity_id) {
      // The columns come from tag only; entity_tag is used just for the join.
      id, company_id, name ->
    Tag(
      id,
      company_id,
      name
    )
  }

  /**
   * Saved import column mappings for one company and entity type, by name. mapping_json is passed
   * on as raw text; nothing here parses or validates it, and delimiter and encoding are plain
   * strings too.
   */
  public fun <T : Any> selectImportMappingTemplates(
    company_id: String,
    entity_type: String,
    mapper: (
      id: String,
      company_id: String,
      entity_type: String,
      name: String,
      delimiter: String,
      encoding: String,
      mapping_json: String,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectImportMappingTemplatesQuery(company_id, entity_type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      import_mapping_templateAdapter.created_atAdapter.decode(cursor.getString(7)!!)
    )
  }

  /**
   * Row-class overload of the template list.
   */
  public fun selectImportMappingTemplates(
    company_id: String,
    entity_type: String,
  ): Query<Import_mapping_template> = selectImportMappingTemplates(company_id, entity_type) {
      // Trailing underscores keep company_id and entity_type arguments unshadowed.
      id, company_id_, entity_type_, name, delimiter, encoding, mapping_json, created_at ->
    Import_mapping_template(
      id,
      company_id_,
      entity_type_,
      name,
      delimiter,
      encoding,
      mapping_json,
      created_at
    )
  }

  /**
   * Accounts of the company whose type is 'EXPENSE' and whose active flag is 1, by number. Those
   * two filter values are written into the SQL, so only company_id is bound, and no adapter is
   * needed since all three columns are text.
   */
  public fun <T : Any> selectExpenseAccountsForCompany(
    company_id: String,
    mapper: (
      id: String,
      number: String,
      name: String,
    ) -> T,
  ): Query<T> = SelectExpenseAccountsForCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Row-class overload of the account list.
   */
  public fun selectExpenseAccountsForCompany(
    company_id: String,
  ): Query<SelectExpenseAccountsForCompany> = selectExpenseAccountsForCompany(company_id) {
      // Maps into the SelectExpenseAccountsForCompany row class, which holds only these three
      // columns.
      id, number, name ->
    SelectExpenseAccountsForCompany(
      id,
      number,
      name
    )
  }

  /**
   * Tax codes of kind 'VST' that have no valid_to, ordered by code. rate at index 3 may be NULL;
   * the let call decodes it through the tax code adapter only when present, so a code without a
   * rate reaches the mapper as null instead of passing NULL to the adapter.
   */
  public fun <T : Any> selectVstTaxCodesForCompany(
    company_id: String,
    mapper: (
      id: String,
      code: String,
      name: String,
      rate: VatRate?,
    ) -> T,
  ): Query<T> = SelectVstTaxCodesForCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)?.let { tax_codeAdapter.rateAdapter.decode(it) }
    )
  }

  /**
   * Row-class overload of the tax code list.
   */
  public fun selectVstTaxCodesForCompany(company_id: String): Query<SelectVstTaxCodesForCompany> =
      selectVstTaxCodesForCompany(company_id) {
      // rate arrives already decoded or null.
      id, code, name, rate ->
    SelectVstTaxCodesForCompany(
      id,
      code,
      name,
      rate
    )
  }

  /**
   * Open receivable per customer over the finalized invoices of the three listed types. Worked
   * example for one customer: invoice A payable 10000, paid 12000, credited 0 gives MAX(-2000, 0)
   * = 0; invoice B payable 5000, paid 1000, credited 500 gives 3500; open_cents is 3500, not 1500.
   * Customers without such invoices are missing from the result rather than listed with 0.
   */
  public fun <T : Any> selectCustomerOpenAmounts(
    company_id: String,
    mapper: (
      customer_id: String,
      open_cents: Long,
    ) -> T,
  ): Query<T> = SelectCustomerOpenAmountsQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Row-class overload of the open amount list.
   */
  public fun selectCustomerOpenAmounts(company_id: String): Query<SelectCustomerOpenAmounts> =
      selectCustomerOpenAmounts(company_id) {
      // open_cents stays a plain Long here, not Money.
      customer_id, open_cents ->
    SelectCustomerOpenAmounts(
      customer_id,
      open_cents
    )
  }

  /**
   * Per supplier, the open amount and the newest invoice date over all its incoming invoices.
   * Example: invoice A, gross 11900, with an open item paid 5000 adds 6900; invoice B marked PAID
   * adds 0; invoice C without an open item adds its full gross through COALESCE. open_cents is a
   * nullable Long here, unlike the customer query, and last_invoice_date stays the raw stored
   * text, picked by MAX as text.
   */
  public fun <T : Any> selectSupplierInvoiceStats(
    company_id: String,
    mapper: (
      supplier_id: String,
      open_cents: Long?,
      last_invoice_date: String?,
    ) -> T,
  ): Query<T> = SelectSupplierInvoiceStatsQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  /**
   * Row-class overload of the supplier statistics.
   */
  public fun selectSupplierInvoiceStats(company_id: String): Query<SelectSupplierInvoiceStats> =
      selectSupplierInvoiceStats(company_id) {
      // last_invoice_date is still undecoded text.
      supplier_id, open_cents, last_invoice_date ->
    SelectSupplierInvoiceStats(
      supplier_id,
      open_cents,
      last_invoice_date
    )
  }

  /**
   * Sales documents of one customer for the timeline, newest issue date first, with created_at
   * ordering documents of the same day. The three money columns come back as Long cents and are
   * decoded into Money by the sales document adapter; number at index 2 may be NULL. All statuses
   * and document types are included, drafts and cancelled ones too.
   */
  public fun <T : Any> selectCustomerTimelineDocuments(
    customer_id: String,
    company_id: String,
    mapper: (
      id: String,
      doc_type: String,
      number: String?,
      status: String,
      issue_date: LocalDate,
      grand_total_cents: Money,
      subtotal_net_cents: Money,
      paid_cents: Money,
    ) -> T,
  ): Query<T> = SelectCustomerTimelineDocumentsQuery(customer_id, company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(4)!!),
      sales_documentAdapter.grand_total_centsAdapter.decode(cursor.getLong(5)!!),
      sales_documentAdapter.subtotal_net_centsAdapter.decode(cursor.getLong(6)!!),
      sales_documentAdapter.paid_centsAdapter.decode(cursor.getLong(7)!!)
    )
  }

  /**
   * Row-class overload of the document timeline.
   */
  public fun selectCustomerTimelineDocuments(
    customer_id: String,
    company_id: String,
  ): Query<SelectCustomerTimelineDocuments> =
      selectCustomerTimelineDocuments(customer_id, company_id) {
      // The money values arrive as Money and issue_date as LocalDate, already decoded.
      id, doc_type, number, status, issue_date, grand_total_cents, subtotal_net_cents, paid_cents ->
    SelectCustomerTimelineDocuments(
      id,
      doc_type,
      number,
      status,
      issue_date,
      grand_total_cents,
      subtotal_net_cents,
      paid_cents
    )
  }

  /**
   * Payment allocations against the customer's sales documents, newest allocation first.
   * issue_date is decoded with the sales document adapter because the column comes from
   * sales_document, while allocated_at and amount_cents use the payment allocation adapter.
   * paid_on is handed over as text without decoding.
   */
  public fun <T : Any> selectCustomerTimelinePayments(
    customer_id: String,
    company_id: String,
    mapper: (
      id: String,
      allocated_at: Instant,
      amount_cents: Money,
      issue_date: LocalDate,
      doc_type: String,
      doc_number: String?,
      paid_on: String,
    ) -> T,
  ): Query<T> = SelectCustomerTimelinePaymentsQuery(customer_id, company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      payment_allocationAdapter.allocated_atAdapter.decode(cursor.getString(1)!!),
      payment_allocationAdapter.amount_centsAdapter.decode(cursor.getLong(2)!!),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Row-class overload of the payment timeline.
   */
  public fun selectCustomerTimelinePayments(
    customer_id: String,
    company_id: String,
  ): Query<SelectCustomerTimelinePayments> =
      selectCustomerTimelinePayments(customer_id, company_id) {
      // doc_number may be null; paid_on is text.
      id, allocated_at, amount_cents, issue_date, doc_type, doc_number, paid_on ->
    SelectCustomerTimelinePayments(
      id,
      allocated_at,
      amount_cents,
      issue_date,
      doc_type,
      doc_number,
      paid_on
    )
  }

  /**
   * Adds one address row with a caller-chosen id; nothing here links it to a contact, so the id
   * has to be written into a customer or supplier for the address to be reachable through them.
   */
  public fun insertAddress(
    id: String,
    street: String,
    address_line2: String?,
    postal_code: String,
    city: String,
    country_code: String,
  ): QueryResult<Long> {
    // The number is the statement identifier: drivers use it to cache the prepared statement, and
    // notifyQueries below gets the same one. The trailing 6 is the parameter count and must equal
    // the number of ? placeholders; trimMargin removes the indent up to each '|'.
    val result = driver.execute(1472967450,
        """
    |INSERT INTO address (id, street, address_line2, postal_code, city, country_code)
    |VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
          // Bind indexes are zero-based and follow the placeholders in the SQL text, not the order
          // of the Kotlin parameters.
          bindString(0, id)
          bindString(1, street)
          // A null address_line2 binds SQL NULL.
          bindString(2, address_line2)
          bindString(3, postal_code)
          bindString(4, city)
          bindString(5, country_code)
        }
    // Outside a transaction the address listeners are told at once; inside one, SQLDelight
    // collects the table and notifies once the enclosing transaction has committed, and the
    // identifier keeps a statement run many times in that transaction from registering twice.
    notifyQueries(1472967450) { emit ->
      emit("address")
    }
    // With a synchronous driver the result wraps the number of rows the statement changed.
    return result
  }

  /**
   * id comes last because it binds the WHERE placeholder after the five SET values. An id with no
   * row updates nothing and raises no error; the returned count is then 0.
   */
  public fun updateAddress(
    street: String,
    address_line2: String?,
    postal_code: String,
    city: String,
    country_code: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(488524554,
        """
    |UPDATE address SET street = ?, address_line2 = ?, postal_code = ?, city = ?, country_code = ?
    |WHERE id = ?
    """.trimMargin(), 6) {
          bindString(0, street)
          bindString(1, address_line2)
          bindString(2, postal_code)
          bindString(3, city)
          bindString(4, country_code)
          // Index 5 is the WHERE id placeholder.
          bindString(5, id)
        }
    // Listeners on address, such as a live selectAddressById, run again.
    notifyQueries(488524554) { emit ->
      emit("address")
    }
    return result
  }

  /**
   * Writes a complete customer row. Id, number and both timestamps come from the caller; nothing
   * is generated here, and the number counter is a separate table read and written through its own
   * functions.
   */
  public fun insertCustomer(
    id: String,
    company_id: String,
    customer_number: String,
    type: String,
    company_name: String?,
    first_name: String?,
    last_name: String?,
    billing_address_id: String?,
    shipping_address_id: String?,
    email: String?,
    phone: String?,
    website: String?,
    vat_id: String?,
    tax_number: String?,
    country_code: String,
    language: String,
    currency: String,
    payment_terms_days: Long?,
    tax_handling: String,
    leitweg_id: String?,
    invoice_format: String?,
    notes: String?,
    archived: Boolean,
    merged_into_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // 26 placeholders, one per listed column in order; the parameter count 26 must change together
    // with them.
    val result = driver.execute(242240888,
        """
    |INSERT INTO customer (id, company_id, customer_number, type, company_name, first_name, last_name, billing_address_id, shipping_address_id, email, phone, website, vat_id, tax_number, country_code, language, currency, payment_terms_days, tax_handling, leitweg_id, invoice_format, notes, archived, merged_into_id, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 26) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, customer_number)
          bindString(3, type)
          bindString(4, company_name)
          bindString(5, first_name)
          bindString(6, last_name)
          bindString(7, billing_address_id)
          bindString(8, shipping_address_id)
          bindString(9, email)
          bindString(10, phone)
          bindString(11, website)
          bindString(12, vat_id)
          bindString(13, tax_number)
          bindString(14, country_code)
          bindString(15, language)
          bindString(16, currency)
          // A null payment_terms_days binds NULL, which the mappers read back as a null Long.
          bindLong(17, payment_terms_days)
          bindString(18, tax_handling)
          bindString(19, leitweg_id)
          bindString(20, invoice_format)
          bindString(21, notes)
          // archived goes in through bindBoolean; the duplicate scans compare the column with 0.
          bindBoolean(22, archived)
          bindString(23, merged_into_id)
          // Instants are encoded to text by the customer adapter, the same adapter the mappers
          // decode with, so both directions stay in step only while one adapter is used.
          bindString(24, customerAdapter.created_atAdapter.encode(created_at))
          bindString(25, customerAdapter.updated_atAdapter.encode(updated_at))
        }
    // Every live customer query, paged lists and counts included, runs again.
    notifyQueries(242240888) { emit ->
      emit("customer")
    }
    return result
  }

  /**
   * Replaces every editable column in one statement, so a caller passes the complete current
   * values: a null for an optional field clears it rather than keeping the old one. Example:
   * editing only the phone still needs the existing email passed in, otherwise the email is
   * erased.
   */
  public fun updateCustomer(
    type: String,
    company_name: String?,
    first_name: String?,
    last_name: String?,
    billing_address_id: String?,
    shipping_address_id: String?,
    email: String?,
    phone: String?,
    website: String?,
    vat_id: String?,
    tax_number: String?,
    country_code: String,
    language: String,
    currency: String,
    payment_terms_days: Long?,
    tax_handling: String,
    leitweg_id: String?,
    invoice_format: String?,
    notes: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // The number, company, archive and merge state and created_at are not touched here.
    val result = driver.execute(-210717816,
        """
    |UPDATE customer SET type = ?, company_name = ?, first_name = ?, last_name = ?, billing_address_id = ?, shipping_address_id = ?, email = ?, phone = ?, website = ?, vat_id = ?, tax_number = ?, country_code = ?, language = ?, currency = ?, payment_terms_days = ?, tax_handling = ?, leitweg_id = ?, invoice_format = ?, notes = ?, updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 21) {
          bindString(0, type)
          bindString(1, company_name)
          bindString(2, first_name)
          bindString(3, last_name)
          bindString(4, billing_address_id)
          bindString(5, shipping_address_id)
          bindString(6, email)
          bindString(7, phone)
          bindString(8, website)
          bindString(9, vat_id)
          bindString(10, tax_number)
          bindString(11, country_code)
          bindString(12, language)
          bindString(13, currency)
          bindLong(14, payment_terms_days)
          bindString(15, tax_handling)
          bindString(16, leitweg_id)
          bindString(17, invoice_format)
          bindString(18, notes)
          // updated_at is encoded by the same customer adapter the readers decode with.
          bindString(19, customerAdapter.updated_atAdapter.encode(updated_at))
          // Index 20 binds the WHERE id.
          bindString(20, id)
        }
    // Customer listeners re-run, including paged lists that show the edited fields.
    notifyQueries(-210717816) { emit ->
      emit("customer")
    }
    return result
  }

  /**
   * Sets or clears the archive flag. merged_into_id is left alone, so unarchiving a merged
   * customer brings it back into the list for archived = false but still keeps it out of the
   * duplicate scan and the VAT and e-mail lookups, which all skip merged rows.
   */
  public fun setCustomerArchived(
    archived: Boolean,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(2036374337,
        """UPDATE customer SET archived = ?, updated_at = ? WHERE id = ?""", 3) {
          // true binds as the stored truth value that the page filter later compares against.
          bindBoolean(0, archived)
          bindString(1, customerAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(2036374337) { emit ->
      emit("customer")
    }
    return result
  }

  /**
   * The merged duplicate is archived as well, so it leaves the active list and the duplicate
   * scan while its row stays for the documents that still name it.
   */
  public fun setCustomerMergedInto(
    merged_into_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // archived = 1 is written into the SQL rather than bound, so only three parameters are
    // counted. Passing null for merged_into_id clears the link but leaves the row archived; a
    // separate setCustomerArchived(false) brings it back.
    val result = driver.execute(1762414411,
        """UPDATE customer SET merged_into_id = ?, archived = 1, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, merged_into_id)
          bindString(1, customerAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    // The merged customer vanishes from live duplicate scans and active lists after this
    // notification.
    notifyQueries(1762414411) { emit ->
      emit("customer")
    }
    return result
  }

  /**
   * Complete supplier row with caller-supplied id, number and timestamps, 22 columns in the order
   * of the INSERT list.
   */
  public fun insertSupplier(
    id: String,
    company_id: String,
    supplier_number: String,
    name: String,
    address_id: String?,
    email: String?,
    phone: String?,
    website: String?,
    vat_id: String?,
    tax_number: String?,
    country_code: String,
    iban: String?,
    bic: String?,
    bank_name: String?,
    payment_terms_days: Long?,
    default_expense_account_id: String?,
    vat_default_tax_code_id: String?,
    notes: String?,
    archived: Boolean,
    merged_into_id: String?,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // 22 placeholders and a parameter count of 22, which must stay equal.
    val result = driver.execute(-2027239578,
        """
    |INSERT INTO supplier (id, company_id, supplier_number, name, address_id, email, phone, website, vat_id, tax_number, country_code, iban, bic, bank_name, payment_terms_days, default_expense_account_id, vat_default_tax_code_id, notes, archived, merged_into_id, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 22) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, supplier_number)
          bindString(3, name)
          bindString(4, address_id)
          bindString(5, email)
          bindString(6, phone)
          bindString(7, website)
          bindString(8, vat_id)
          bindString(9, tax_number)
          bindString(10, country_code)
          // iban is stored as given, spaces and case included; only selectSupplierByIban
          // normalises it when comparing.
          bindString(11, iban)
          bindString(12, bic)
          bindString(13, bank_name)
          // A null payment_terms_days binds NULL.
          bindLong(14, payment_terms_days)
          bindString(15, default_expense_account_id)
          bindString(16, vat_default_tax_code_id)
          bindString(17, notes)
          bindBoolean(18, archived)
          bindString(19, merged_into_id)
          // Timestamps go through the supplier adapter, the one the supplier mappers decode with.
          bindString(20, supplierAdapter.created_atAdapter.encode(created_at))
          bindString(21, supplierAdapter.updated_atAdapter.encode(updated_at))
        }
    // Live supplier queries run again.
    notifyQueries(-2027239578) { emit ->
      emit("supplier")
    }
    return result
  }

  /**
   * Like updateCustomer, a full rewrite of the editable columns: number, company, archive and
   * merge state and created_at stay untouched, and a null optional argument clears the stored
   * value.
   */
  public fun updateSupplier(
    name: String,
    address_id: String?,
    email: String?,
    phone: String?,
    website: String?,
    vat_id: String?,
    tax_number: String?,
    country_code: String,
    iban: String?,
    bic: String?,
    bank_name: String?,
    payment_terms_days: Long?,
    default_expense_account_id: String?,
    vat_default_tax_code_id: String?,
    notes: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1814769014,
        """
    |UPDATE supplier SET name = ?, address_id = ?, email = ?, phone = ?, website = ?, vat_id = ?, tax_number = ?, country_code = ?, iban = ?, bic = ?, bank_name = ?, payment_terms_days = ?, default_expense_account_id = ?, vat_default_tax_code_id = ?, notes = ?, updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 17) {
          bindString(0, name)
          bindString(1, address_id)
          bindString(2, email)
          bindString(3, phone)
          bindString(4, website)
          bindString(5, vat_id)
          bindString(6, tax_number)
          bindString(7, country_code)
          bindString(8, iban)
          bindString(9, bic)
          bindString(10, bank_name)
          bindLong(11, payment_terms_days)
          bindString(12, default_expense_account_id)
          bindString(13, vat_default_tax_code_id)
          bindString(14, notes)
          bindString(15, supplierAdapter.updated_atAdapter.encode(updated_at))
          // Index 16 binds the WHERE id.
          bindString(16, id)
        }
    notifyQueries(1814769014) { emit ->
      emit("supplier")
    }
    return result
  }

  /**
   * Mirror of setCustomerArchived for suppliers; merged_into_id is not touched.
   */
  public fun setSupplierArchived(
    archived: Boolean,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-936294609,
        """UPDATE supplier SET archived = ?, updated_at = ? WHERE id = ?""", 3) {
          bindBoolean(0, archived)
          bindString(1, supplierAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(-936294609) { emit ->
      emit("supplier")
    }
    return result
  }

  public fun setSupplierMergedInto(
    merged_into_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // archived = 1 is literal, as for customers; a null merged_into_id unlinks the supplier
    // without unarchiving it.
    val result = driver.execute(1180809145,
        """UPDATE supplier SET merged_into_id = ?, archived = 1, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, merged_into_id)
          bindString(1, supplierAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(1180809145) { emit ->
      emit("supplier")
    }
    return result
  }

  /**
   * Adds a contact person under an owner given by type and id. Nothing here checks that the owner
   * exists, and the owner_type text is what selectContactPersonsByOwner and the reassign and
   * delete functions compare against.
   */
  public fun insertContactPerson(
    id: String,
    owner_type: String,
    owner_id: String,
    name: String,
    role: String?,
    email: String?,
    phone: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1301263931,
        """
    |INSERT INTO contact_person (id, owner_type, owner_id, name, role, email, phone)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, owner_type)
          bindString(2, owner_id)
          bindString(3, name)
          bindString(4, role)
          bindString(5, email)
          bindString(6, phone)
        }
    // Notifies contact_person, so the owner's live person list refreshes.
    notifyQueries(1301263931) { emit ->
      emit("contact_person")
    }
    return result
  }

  /**
   * Changes the person's own fields only; the owner stays, and moving persons to another owner
   * goes through reassignContactPersonsOwner. role, email and phone accept null and then clear the
   * stored value.
   */
  public fun updateContactPerson(
    name: String,
    role: String?,
    email: String?,
    phone: String?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1305699797,
        """UPDATE contact_person SET name = ?, role = ?, email = ?, phone = ? WHERE id = ?""", 5) {
          bindString(0, name)
          bindString(1, role)
          bindString(2, email)
          bindString(3, phone)
          bindString(4, id)
        }
    notifyQueries(-1305699797) { emit ->
      emit("contact_person")
    }
    return result
  }

  /**
   * Deletes one person by id; an unknown id deletes nothing and is not an error.
   */
  public fun deleteContactPerson(id: String): QueryResult<Long> {
    val result = driver.execute(-1557279607,
        """DELETE FROM contact_person WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1557279607) { emit ->
      emit("contact_person")
    }
    return result
  }

  /**
   * Removes every person of one owner. An owner without persons gives a count of 0.
   */
  public fun deleteContactPersonsForOwner(owner_type: String, owner_id: String): QueryResult<Long> {
    val result = driver.execute(-1709012332,
        """DELETE FROM contact_person WHERE owner_type = ? AND owner_id = ?""", 2) {
          bindString(0, owner_type)
          bindString(1, owner_id)
        }
    notifyQueries(-1709012332) { emit ->
      emit("contact_person")
    }
    return result
  }

  /**
   * Moves all persons from one owner to another of the same type. The first owner_id is the target
   * and owner_id_, the last argument, is the source, matching the order of the SET and WHERE
   * placeholders. Example: reassignContactPersonsOwner("b", t, "a") turns every person of type t
   * owned by "a" into a person of "b"; persons already under "b" stay where they are.
   */
  public fun reassignContactPersonsOwner(
    owner_id: String,
    owner_type: String,
    owner_id_: String,
  ): QueryResult<Long> {
    val result = driver.execute(-626901134,
        """UPDATE contact_person SET owner_id = ? WHERE owner_type = ? AND owner_id = ?""", 3) {
          // Index 0 is the new owner in SET; index 2, bound from owner_id_, selects the rows to
          // move.
          bindString(0, owner_id)
          bindString(1, owner_type)
          bindString(2, owner_id_)
        }
    notifyQueries(-626901134) { emit ->
      emit("contact_person")
    }
    return result
  }

  /**
   * Adds a note carrying its own company_id next to customer_id; nothing here checks that the two
   * belong together.
   */
  public fun insertCustomerNote(
    id: String,
    company_id: String,
    customer_id: String,
    body: String,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-1706953334,
        """
    |INSERT INTO customer_note (id, company_id, customer_id, body, created_at)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, customer_id)
          bindString(3, body)
          // created_at goes through the note adapter, which also decodes it for the newest-first
          // list.
          bindString(4, customer_noteAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(-1706953334) { emit ->
      emit("customer_note")
    }
    return result
  }

  /**
   * Moves every note of the customer in customer_id_ to the one in customer_id, the target first
   * as in the SET clause. Rows are matched by customer_id alone, without a company filter.
   */
  public fun reassignCustomerNotesOwner(
    customer_id: String,
    customer_id_: String,
  ): QueryResult<Long> {
    val result = driver.execute(817896883,
        """UPDATE customer_note SET customer_id = ? WHERE customer_id = ?""", 2) {
          bindString(0, customer_id)
          bindString(1, customer_id_)
        }
    notifyQueries(817896883) { emit ->
      emit("customer_note")
    }
    return result
  }

  /**
   * Points sales documents of one company from the customer in customer_id_ to customer_id. Both
   * are nullable: a null target detaches the documents, while a null source matches no row, since
   * customer_id = NULL is never true in SQL. The notification reaches sales_document listeners,
   * which include the open amount and timeline queries here.
   */
  public fun reassignSalesDocumentsCustomer(
    customer_id: String?,
    customer_id_: String?,
    company_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1019260851,
        """UPDATE sales_document SET customer_id = ? WHERE customer_id = ? AND company_id = ?""", 3) {
          // Index 0 is the new customer; index 1 picks the documents to move.
          bindString(0, customer_id)
          bindString(1, customer_id_)
          bindString(2, company_id)
        }
    notifyQueries(-1019260851) { emit ->
      emit("sales_document")
    }
    return result
  }

  /**
   * Same move for incoming invoices between suppliers, limited to one company; a null source id
   * matches nothing and a null target detaches the invoices. The supplier statistics query listens
   * on incoming_invoice and runs again.
   */
  public fun reassignIncomingInvoicesSupplier(
    supplier_id: String?,
    supplier_id_: String?,
    company_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-834222181,
        """UPDATE incoming_invoice SET supplier_id = ? WHERE supplier_id = ? AND company_id = ?""", 3) {
          // Index 0 is the new supplier; index 1, from supplier_id_, is the old one.
          bindString(0, supplier_id)
          bindString(1, supplier_id_)
          bindString(2, company_id)
        }
    notifyQueries(-834222181) { emit ->
      emit("incoming_invoice")
    }
    return result
  }

  /**
   * Plain INSERT of a new tag; no lookup by name happens here, so selectTagByName is how an
   * existing tag of that name is found first.
   */
  public fun insertTag(id: String, company_id: String, name: String): QueryResult<Long> {
    val result = driver.execute(75192768,
        """INSERT INTO tag (id, company_id, name) VALUES (?, ?, ?)""", 3) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, name)
        }
    notifyQueries(75192768) { emit ->
      emit("tag")
    }
    return result
  }

  /**
   * The notification fires even when the insert was ignored, so entity_tag listeners may run
   * without any change.
   */
  public fun addEntityTag(
    tag_id: String,
    entity_type: String,
    entity_id: String,
  ): QueryResult<Long> {
    // A tag the entity already has is left as it is, so moving tags onto a contact that
    // shares some of them does not fail.
    val result = driver.execute(746581271,
        """INSERT OR IGNORE INTO entity_tag (tag_id, entity_type, entity_id) VALUES (?, ?, ?)""", 3) {
          bindString(0, tag_id)
          bindString(1, entity_type)
          bindString(2, entity_id)
        }
    notifyQueries(746581271) { emit ->
      emit("entity_tag")
    }
    return result
  }

  /**
   * Detaches all tags from one entity; the tag rows themselves stay and remain in
   * selectTagsByCompany.
   */
  public fun removeAllEntityTags(entity_type: String, entity_id: String): QueryResult<Long> {
    val result = driver.execute(624284120,
        """DELETE FROM entity_tag WHERE entity_type = ? AND entity_id = ?""", 2) {
          bindString(0, entity_type)
          bindString(1, entity_id)
        }
    notifyQueries(624284120) { emit ->
      emit("entity_tag")
    }
    return result
  }

  /**
   * Can be called before every counter read for a company and kind: the first call creates the
   * row, later ones change nothing, though each still notifies contact_number_counter listeners.
   */
  public fun seedContactNumberCounter(
    company_id: String,
    kind: String,
    next_number: Long,
  ): QueryResult<Long> {
    // An existing counter keeps its value; only a missing one starts at next_number.
    val result = driver.execute(2090209477,
        """INSERT OR IGNORE INTO contact_number_counter (company_id, kind, next_number) VALUES (?, ?, ?)""", 3) {
          bindString(0, company_id)
          bindString(1, kind)
          bindLong(2, next_number)
        }
    notifyQueries(2090209477) { emit ->
      emit("contact_number_counter")
    }
    return result
  }

  /**
   * Despite the name no arithmetic happens in SQL: the caller passes the new absolute value.
   * Example: selectContactNumberCounter returns 1005, the caller hands out number 1005 and passes
   * 1006 here. The read and this write are separate statements, so only inside one transaction
   * does no other write come between them. A missing counter row makes this update change 0 rows
   * without error.
   */
  public fun incrementContactNumberCounter(
    next_number: Long,
    company_id: String,
    kind: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1089345951,
        """UPDATE contact_number_counter SET next_number = ? WHERE company_id = ? AND kind = ?""", 3) {
          // next_number binds SET first; company_id and kind bind the WHERE.
          bindLong(0, next_number)
          bindString(1, company_id)
          bindString(2, kind)
        }
    notifyQueries(-1089345951) { emit ->
      emit("contact_number_counter")
    }
    return result
  }

  /**
   * Saves a named column mapping; mapping_json is stored as text exactly as given and read back
   * unchanged by selectImportMappingTemplates.
   */
  public fun insertImportMappingTemplate(
    id: String,
    company_id: String,
    entity_type: String,
    name: String,
    delimiter: String,
    encoding: String,
    mapping_json: String,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(428678569,
        """
    |INSERT INTO import_mapping_template (id, company_id, entity_type, name, delimiter, encoding, mapping_json, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, entity_type)
          bindString(3, name)
          bindString(4, delimiter)
          bindString(5, encoding)
          bindString(6, mapping_json)
          // created_at is encoded by the template adapter, the one the reader decodes with.
          bindString(7, import_mapping_templateAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(428678569) { emit ->
      emit("import_mapping_template")
    }
    return result
  }

  /**
   * Removes one template by id; other templates of the same entity type are untouched.
   */
  public fun deleteImportMappingTemplate(id: String): QueryResult<Long> {
    val result = driver.execute(-7404041,
        """DELETE FROM import_mapping_template WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-7404041) { emit ->
      emit("import_mapping_template")
    }
    return result
  }

  /**
   * One call serves both the first save and later changes: on a uniqueness conflict SQLite deletes
   * the old row and inserts this one. A null selection stores a row holding null, which
   * selectCustomerUiState returns as such.
   */
  public fun upsertCustomerUiState(
    company_id: String,
    selected_customer_id: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-294542193,
        """INSERT OR REPLACE INTO customer_ui_state (company_id, selected_customer_id) VALUES (?, ?)""", 2) {
          bindString(0, company_id)
          bindString(1, selected_customer_id)
        }
    notifyQueries(-294542193) { emit ->
      emit("customer_ui_state")
    }
    return result
  }
  /**
   * Carries the bound id for selectCustomerById. Each execute runs the SELECT anew, so nothing is
   * cached in this object; the listener hooks tie it to the customer table.
   */
  private inner class SelectCustomerByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on customer, the name every customer write passes to notifyQueries; a different
     * spelling would leave live results stale.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    /**
     * Must name the same table as addListener so the listener is really removed.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    /**
     * Runs on every execute; the first argument is this statement's identifier for the driver's
     * cache and the 1 is the parameter count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(184207149,
        """SELECT customer.id, customer.company_id, customer.customer_number, customer.type, customer.company_name, customer.first_name, customer.last_name, customer.billing_address_id, customer.shipping_address_id, customer.email, customer.phone, customer.website, customer.vat_id, customer.tax_number, customer.country_code, customer.language, customer.currency, customer.payment_terms_days, customer.tax_handling, customer.leitweg_id, customer.invoice_format, customer.notes, customer.archived, customer.merged_into_id, customer.created_at, customer.updated_at FROM customer WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label shown when the query is printed or logged.
     */
    override fun toString(): String = "contacts.sq:selectCustomerById"
  }

  /**
   * Query object for the number lookup: plain equality on both columns and no LIMIT.
   */
  private inner class SelectCustomerByNumberQuery<out T : Any>(
    public val company_id: String,
    public val customer_number: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-26985381,
        """SELECT customer.id, customer.company_id, customer.customer_number, customer.type, customer.company_name, customer.first_name, customer.last_name, customer.billing_address_id, customer.shipping_address_id, customer.email, customer.phone, customer.website, customer.vat_id, customer.tax_number, customer.country_code, customer.language, customer.currency, customer.payment_terms_days, customer.tax_handling, customer.leitweg_id, customer.invoice_format, customer.notes, customer.archived, customer.merged_into_id, customer.created_at, customer.updated_at FROM customer WHERE company_id = ? AND customer_number = ?""",
        mapper, 2) {
      bindString(0, company_id)
      bindString(1, customer_number)
    }

    override fun toString(): String = "contacts.sq:selectCustomerByNumber"
  }

  /**
   * Query object for the VAT id lookup, listening on customer like the others.
   */
  private inner class SelectCustomerByVatIdQuery<out T : Any>(
    public val company_id: String,
    public val vat_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    /**
     * Several customers may share a VAT id. The first unmerged one is returned, active before
     * archived, so executeAsOneOrNull never sees two rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1240998190,
        """
    |SELECT customer.id, customer.company_id, customer.customer_number, customer.type, customer.company_name, customer.first_name, customer.last_name, customer.billing_address_id, customer.shipping_address_id, customer.email, customer.phone, customer.website, customer.vat_id, customer.tax_number, customer.country_code, customer.language, customer.currency, customer.payment_terms_days, customer.tax_handling, customer.leitweg_id, customer.invoice_format, customer.notes, customer.archived, customer.merged_into_id, customer.created_at, customer.updated_at FROM customer
    |WHERE company_id = ? AND vat_id = ? AND merged_into_id IS NULL
    |ORDER BY archived, created_at
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, vat_id)
    }

    override fun toString(): String = "contacts.sq:selectCustomerByVatId"
  }

  /**
   * Query object for the e-mail lookup.
   */
  private inner class SelectCustomerByEmailQuery<out T : Any>(
    public val company_id: String,
    public val email: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    /**
     * E-mail addresses match without regard to case; like the VAT id lookup, at most one row
     * comes back.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1256357814,
        """
    |SELECT customer.id, customer.company_id, customer.customer_number, customer.type, customer.company_name, customer.first_name, customer.last_name, customer.billing_address_id, customer.shipping_address_id, customer.email, customer.phone, customer.website, customer.vat_id, customer.tax_number, customer.country_code, customer.language, customer.currency, customer.payment_terms_days, customer.tax_handling, customer.leitweg_id, customer.invoice_format, customer.notes, customer.archived, customer.merged_into_id, customer.created_at, customer.updated_at FROM customer
    |WHERE company_id = ? AND lower(email) = lower(?) AND merged_into_id IS NULL
    |ORDER BY archived, created_at
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, email)
    }

    override fun toString(): String = "contacts.sq:selectCustomerByEmail"
  }

  /**
   * Query object for the duplicate scan; archived = 0 and merged_into_id IS NULL are fixed in the
   * SQL, so only company_id is bound.
   */
  private inner class SelectActiveCustomersForDuplicateScanQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1276891023,
        """
    |SELECT customer.id, customer.company_id, customer.customer_number, customer.type, customer.company_name, customer.first_name, customer.last_name, customer.billing_address_id, customer.shipping_address_id, customer.email, customer.phone, customer.website, customer.vat_id, customer.tax_number, customer.country_code, customer.language, customer.currency, customer.payment_terms_days, customer.tax_handling, customer.leitweg_id, customer.invoice_format, customer.notes, customer.archived, customer.merged_into_id, customer.created_at, customer.updated_at FROM customer
    |WHERE company_id = ? AND archived = 0 AND merged_into_id IS NULL
    |ORDER BY customer_number
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectActiveCustomersForDuplicateScan"
  }

  /**
   * Query object for the full company list, filtering on company_id alone.
   */
  private inner class SelectCustomersByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-8005650,
        """SELECT customer.id, customer.company_id, customer.customer_number, customer.type, customer.company_name, customer.first_name, customer.last_name, customer.billing_address_id, customer.shipping_address_id, customer.email, customer.phone, customer.website, customer.vat_id, customer.tax_number, customer.country_code, customer.language, customer.currency, customer.payment_terms_days, customer.tax_handling, customer.leitweg_id, customer.invoice_format, customer.notes, customer.archived, customer.merged_into_id, customer.created_at, customer.updated_at FROM customer WHERE company_id = ? ORDER BY customer_number""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectCustomersByCompany"
  }

  /**
   * Holds all five page arguments; archived is read twice, once to choose the operator text in the
   * SQL and once for binding.
   */
  private inner class SelectCustomersPageQuery<out T : Any>(
    public val companyId: String,
    public val archived: Boolean?,
    public val queryText: String?,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    /**
     * A null archived lists both tabs and a null queryText filters nothing. The SQL text depends
     * on archived ("IS" or "="), so no fixed statement identifier is passed. The text matches
     * anywhere in the number, company name, first or last name and e-mail.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT customer.id, customer.company_id, customer.customer_number, customer.type, customer.company_name, customer.first_name, customer.last_name, customer.billing_address_id, customer.shipping_address_id, customer.email, customer.phone, customer.website, customer.vat_id, customer.tax_number, customer.country_code, customer.language, customer.currency, customer.payment_terms_days, customer.tax_handling, customer.leitweg_id, customer.invoice_format, customer.notes, customer.archived, customer.merged_into_id, customer.created_at, customer.updated_at FROM customer
    |WHERE company_id = ?
    |AND (? IS NULL OR archived ${ if (archived == null) "IS" else "=" } ?)
    |AND (? IS NULL OR customer_number LIKE '%' || ? || '%' OR company_name LIKE '%' || ? || '%'
    |  OR first_name LIKE '%' || ? || '%' OR last_name LIKE '%' || ? || '%' OR email LIKE '%' || ? || '%')
    |ORDER BY customer_number
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 11) {
      // Bind order follows the placeholders: company, the archived flag twice (IS NULL test, then
      // comparison), queryText six times (IS NULL test, then five LIKE fields), then limit and
      // offset, eleven in all.
      bindString(0, companyId)
      // Example: archived = true binds the same value at both places, so the clause reduces to the
      // comparison archived = that value; with null the first test is already true, so the IS
      // branch never decides anything.
      bindBoolean(1, archived)
      bindBoolean(2, archived)
      // queryText is not escaped, so % and _ typed by a user act as LIKE wildcards; SQLite's LIKE
      // ignores case for ASCII letters only.
      bindString(3, queryText)
      bindString(4, queryText)
      bindString(5, queryText)
      bindString(6, queryText)
      bindString(7, queryText)
      bindString(8, queryText)
      // Index 9 is limit and index 10 is offset.
      bindLong(9, limit)
      bindLong(10, offset)
    }

    override fun toString(): String = "contacts.sq:selectCustomersPage"
  }

  /**
   * Query object behind countCustomers; it shares the page filter but has no ORDER BY, LIMIT or
   * OFFSET.
   */
  private inner class CountCustomersQuery<out T : Any>(
    public val companyId: String,
    public val archived: Boolean?,
    public val queryText: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    /**
     * Same filter as selectCustomersPage, so the total matches the pages.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT COUNT(*) FROM customer
    |WHERE company_id = ?
    |AND (? IS NULL OR archived ${ if (archived == null) "IS" else "=" } ?)
    |AND (? IS NULL OR customer_number LIKE '%' || ? || '%' OR company_name LIKE '%' || ? || '%'
    |  OR first_name LIKE '%' || ? || '%' OR last_name LIKE '%' || ? || '%' OR email LIKE '%' || ? || '%')
    """.trimMargin(), mapper, 9) {
      // Same first nine binds as the page query; the count is nine because limit and offset are
      // absent.
      bindString(0, companyId)
      bindBoolean(1, archived)
      bindBoolean(2, archived)
      bindString(3, queryText)
      bindString(4, queryText)
      bindString(5, queryText)
      bindString(6, queryText)
      bindString(7, queryText)
      bindString(8, queryText)
    }

    override fun toString(): String = "contacts.sq:countCustomers"
  }

  /**
   * Query object for the supplier id lookup, listening on supplier.
   */
  private inner class SelectSupplierByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1290443291,
        """SELECT supplier.id, supplier.company_id, supplier.supplier_number, supplier.name, supplier.address_id, supplier.email, supplier.phone, supplier.website, supplier.vat_id, supplier.tax_number, supplier.country_code, supplier.iban, supplier.bic, supplier.bank_name, supplier.payment_terms_days, supplier.default_expense_account_id, supplier.vat_default_tax_code_id, supplier.notes, supplier.archived, supplier.merged_into_id, supplier.created_at, supplier.updated_at FROM supplier WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "contacts.sq:selectSupplierById"
  }

  /**
   * Query object for the supplier number lookup.
   */
  private inner class SelectSupplierByNumberQuery<out T : Any>(
    public val company_id: String,
    public val supplier_number: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1295312969,
        """SELECT supplier.id, supplier.company_id, supplier.supplier_number, supplier.name, supplier.address_id, supplier.email, supplier.phone, supplier.website, supplier.vat_id, supplier.tax_number, supplier.country_code, supplier.iban, supplier.bic, supplier.bank_name, supplier.payment_terms_days, supplier.default_expense_account_id, supplier.vat_default_tax_code_id, supplier.notes, supplier.archived, supplier.merged_into_id, supplier.created_at, supplier.updated_at FROM supplier WHERE company_id = ? AND supplier_number = ?""",
        mapper, 2) {
      bindString(0, company_id)
      bindString(1, supplier_number)
    }

    override fun toString(): String = "contacts.sq:selectSupplierByNumber"
  }

  /**
   * Query object for the supplier VAT id lookup.
   */
  private inner class SelectSupplierByVatIdQuery<out T : Any>(
    public val company_id: String,
    public val vat_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-644154076,
        """
    |SELECT supplier.id, supplier.company_id, supplier.supplier_number, supplier.name, supplier.address_id, supplier.email, supplier.phone, supplier.website, supplier.vat_id, supplier.tax_number, supplier.country_code, supplier.iban, supplier.bic, supplier.bank_name, supplier.payment_terms_days, supplier.default_expense_account_id, supplier.vat_default_tax_code_id, supplier.notes, supplier.archived, supplier.merged_into_id, supplier.created_at, supplier.updated_at FROM supplier
    |WHERE company_id = ? AND vat_id = ? AND merged_into_id IS NULL
    |ORDER BY archived, created_at
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, vat_id)
    }

    override fun toString(): String = "contacts.sq:selectSupplierByVatId"
  }

  /**
   * Query object for the supplier e-mail lookup.
   */
  private inner class SelectSupplierByEmailQuery<out T : Any>(
    public val company_id: String,
    public val email: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-659513700,
        """
    |SELECT supplier.id, supplier.company_id, supplier.supplier_number, supplier.name, supplier.address_id, supplier.email, supplier.phone, supplier.website, supplier.vat_id, supplier.tax_number, supplier.country_code, supplier.iban, supplier.bic, supplier.bank_name, supplier.payment_terms_days, supplier.default_expense_account_id, supplier.vat_default_tax_code_id, supplier.notes, supplier.archived, supplier.merged_into_id, supplier.created_at, supplier.updated_at FROM supplier
    |WHERE company_id = ? AND lower(email) = lower(?) AND merged_into_id IS NULL
    |ORDER BY archived, created_at
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, email)
    }

    override fun toString(): String = "contacts.sq:selectSupplierByEmail"
  }

  /**
   * Query object for the IBAN lookup.
   */
  private inner class SelectSupplierByIbanQuery<out T : Any>(
    public val company_id: String,
    public val iban: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    /**
     * IBANs compare without spaces and case, so "DE12 3456 ..." matches "de123456...".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1129544698,
        """
    |SELECT supplier.id, supplier.company_id, supplier.supplier_number, supplier.name, supplier.address_id, supplier.email, supplier.phone, supplier.website, supplier.vat_id, supplier.tax_number, supplier.country_code, supplier.iban, supplier.bic, supplier.bank_name, supplier.payment_terms_days, supplier.default_expense_account_id, supplier.vat_default_tax_code_id, supplier.notes, supplier.archived, supplier.merged_into_id, supplier.created_at, supplier.updated_at FROM supplier
    |WHERE company_id = ? AND replace(upper(iban), ' ', '') = replace(upper(?), ' ', '')
    |  AND merged_into_id IS NULL
    |ORDER BY archived, created_at
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, iban)
    }

    override fun toString(): String = "contacts.sq:selectSupplierByIban"
  }

  /**
   * Query object for the supplier duplicate scan; only company_id is bound.
   */
  private inner class SelectActiveSuppliersForDuplicateScanQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(971706435,
        """
    |SELECT supplier.id, supplier.company_id, supplier.supplier_number, supplier.name, supplier.address_id, supplier.email, supplier.phone, supplier.website, supplier.vat_id, supplier.tax_number, supplier.country_code, supplier.iban, supplier.bic, supplier.bank_name, supplier.payment_terms_days, supplier.default_expense_account_id, supplier.vat_default_tax_code_id, supplier.notes, supplier.archived, supplier.merged_into_id, supplier.created_at, supplier.updated_at FROM supplier
    |WHERE company_id = ? AND archived = 0 AND merged_into_id IS NULL
    |ORDER BY name
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectActiveSuppliersForDuplicateScan"
  }

  /**
   * Query object for the full supplier list.
   */
  private inner class SelectSuppliersByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-589610916,
        """SELECT supplier.id, supplier.company_id, supplier.supplier_number, supplier.name, supplier.address_id, supplier.email, supplier.phone, supplier.website, supplier.vat_id, supplier.tax_number, supplier.country_code, supplier.iban, supplier.bic, supplier.bank_name, supplier.payment_terms_days, supplier.default_expense_account_id, supplier.vat_default_tax_code_id, supplier.notes, supplier.archived, supplier.merged_into_id, supplier.created_at, supplier.updated_at FROM supplier WHERE company_id = ? ORDER BY name""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectSuppliersByCompany"
  }

  /**
   * Query object for the supplier page.
   */
  private inner class SelectSuppliersPageQuery<out T : Any>(
    public val companyId: String,
    public val archived: Boolean?,
    public val queryText: String?,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT supplier.id, supplier.company_id, supplier.supplier_number, supplier.name, supplier.address_id, supplier.email, supplier.phone, supplier.website, supplier.vat_id, supplier.tax_number, supplier.country_code, supplier.iban, supplier.bic, supplier.bank_name, supplier.payment_terms_days, supplier.default_expense_account_id, supplier.vat_default_tax_code_id, supplier.notes, supplier.archived, supplier.merged_into_id, supplier.created_at, supplier.updated_at FROM supplier
    |WHERE company_id = ?
    |AND (? IS NULL OR archived ${ if (archived == null) "IS" else "=" } ?)
    |AND (? IS NULL OR supplier_number LIKE '%' || ? || '%' OR name LIKE '%' || ? || '%'
    |  OR email LIKE '%' || ? || '%')
    |ORDER BY name
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 9) {
      // Nine binds: company, archived twice, queryText four times for the IS NULL test and three
      // LIKE fields, then limit at 7 and offset at 8.
      bindString(0, companyId)
      bindBoolean(1, archived)
      bindBoolean(2, archived)
      bindString(3, queryText)
      bindString(4, queryText)
      bindString(5, queryText)
      bindString(6, queryText)
      bindLong(7, limit)
      bindLong(8, offset)
    }

    override fun toString(): String = "contacts.sq:selectSuppliersPage"
  }

  /**
   * Query object behind countSuppliers.
   */
  private inner class CountSuppliersQuery<out T : Any>(
    public val companyId: String,
    public val archived: Boolean?,
    public val queryText: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT COUNT(*) FROM supplier
    |WHERE company_id = ?
    |AND (? IS NULL OR archived ${ if (archived == null) "IS" else "=" } ?)
    |AND (? IS NULL OR supplier_number LIKE '%' || ? || '%' OR name LIKE '%' || ? || '%'
    |  OR email LIKE '%' || ? || '%')
    """.trimMargin(), mapper, 7) {
      // Seven binds, the page binds without limit and offset.
      bindString(0, companyId)
      bindBoolean(1, archived)
      bindBoolean(2, archived)
      bindString(3, queryText)
      bindString(4, queryText)
      bindString(5, queryText)
      bindString(6, queryText)
    }

    override fun toString(): String = "contacts.sq:countSuppliers"
  }

  /**
   * Query object for the address lookup; it listens on address, which insertAddress and
   * updateAddress notify.
   */
  private inner class SelectAddressByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("address", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("address", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(538770409,
        """SELECT address.id, address.street, address.address_line2, address.postal_code, address.city, address.country_code FROM address WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "contacts.sq:selectAddressById"
  }

  /**
   * Query object for the person list; every contact_person write here notifies the table it
   * listens on.
   */
  private inner class SelectContactPersonsByOwnerQuery<out T : Any>(
    public val owner_type: String,
    public val owner_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("contact_person", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("contact_person", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2014954881,
        """
    |SELECT contact_person.id, contact_person.owner_type, contact_person.owner_id, contact_person.name, contact_person.role, contact_person.email, contact_person.phone FROM contact_person
    |WHERE owner_type = ? AND owner_id = ?
    |ORDER BY name
    """.trimMargin(), mapper, 2) {
      bindString(0, owner_type)
      bindString(1, owner_id)
    }

    override fun toString(): String = "contacts.sq:selectContactPersonsByOwner"
  }

  /**
   * Query object for the note list, listening on customer_note.
   */
  private inner class SelectCustomerNotesQuery<out T : Any>(
    public val customer_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer_note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer_note", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1426280134,
        """
    |SELECT customer_note.id, customer_note.company_id, customer_note.customer_id, customer_note.body, customer_note.created_at FROM customer_note
    |WHERE customer_id = ?
    |ORDER BY created_at DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, customer_id)
    }

    override fun toString(): String = "contacts.sq:selectCustomerNotes"
  }

  /**
   * Listens on contact_number_counter, so seeding or incrementing makes a live counter read again.
   */
  private inner class SelectContactNumberCounterQuery<out T : Any>(
    public val company_id: String,
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("contact_number_counter", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("contact_number_counter", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1087690864,
        """SELECT next_number FROM contact_number_counter WHERE company_id = ? AND kind = ?""",
        mapper, 2) {
      bindString(0, company_id)
      bindString(1, kind)
    }

    override fun toString(): String = "contacts.sq:selectContactNumberCounter"
  }

  /**
   * Listens on customer_ui_state; upsertCustomerUiState is its only writer in this class.
   */
  private inner class SelectCustomerUiStateQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer_ui_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer_ui_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2018585310,
        """SELECT selected_customer_id FROM customer_ui_state WHERE company_id = ?""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectCustomerUiState"
  }

  /**
   * Query object for the company tag list, refreshed by insertTag.
   */
  private inner class SelectTagsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tag", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("tag", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1734161744,
        """SELECT tag.id, tag.company_id, tag.name FROM tag WHERE company_id = ? ORDER BY name""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectTagsByCompany"
  }

  /**
   * Query object for the tag name lookup.
   */
  private inner class SelectTagByNameQuery<out T : Any>(
    public val company_id: String,
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tag", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("tag", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-38185345,
        """SELECT tag.id, tag.company_id, tag.name FROM tag WHERE company_id = ? AND name = ?""",
        mapper, 2) {
      bindString(0, company_id)
      bindString(1, name)
    }

    override fun toString(): String = "contacts.sq:selectTagByName"
  }

  /**
   * Registers on both tag and entity_tag in one call, because the result depends on the join of
   * the two.
   */
  private inner class SelectTagsForEntityQuery<out T : Any>(
    public val entity_type: String,
    public val entity_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tag", "entity_tag", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("tag", "entity_tag", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(407670582,
        """
    |SELECT tag.id, tag.company_id, tag.name FROM tag
    |JOIN entity_tag ON entity_tag.tag_id = tag.id
    |WHERE entity_tag.entity_type = ? AND entity_tag.entity_id = ?
    |ORDER BY tag.name
    """.trimMargin(), mapper, 2) {
      bindString(0, entity_type)
      bindString(1, entity_id)
    }

    override fun toString(): String = "contacts.sq:selectTagsForEntity"
  }

  /**
   * Query object for the template list, refreshed by insert and delete of templates.
   */
  private inner class SelectImportMappingTemplatesQuery<out T : Any>(
    public val company_id: String,
    public val entity_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("import_mapping_template", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("import_mapping_template", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1419860499,
        """
    |SELECT import_mapping_template.id, import_mapping_template.company_id, import_mapping_template.entity_type, import_mapping_template.name, import_mapping_template.delimiter, import_mapping_template.encoding, import_mapping_template.mapping_json, import_mapping_template.created_at FROM import_mapping_template
    |WHERE company_id = ? AND entity_type = ?
    |ORDER BY name
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, entity_type)
    }

    override fun toString(): String = "contacts.sq:selectImportMappingTemplates"
  }

  /**
   * Listens on account, which no function in this class writes, so only writers outside this class
   * that notify account make it run again.
   */
  private inner class SelectExpenseAccountsForCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("account", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1565850421,
        """SELECT id, number, name FROM account WHERE company_id = ? AND account_type = 'EXPENSE' AND active = 1 ORDER BY number""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectExpenseAccountsForCompany"
  }

  /**
   * Listens on tax_code, which this class never writes.
   */
  private inner class SelectVstTaxCodesForCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tax_code", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("tax_code", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-853441271,
        """SELECT id, code, name, rate FROM tax_code WHERE company_id = ? AND kind = 'VST' AND valid_to IS NULL ORDER BY code""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectVstTaxCodesForCompany"
  }

  /**
   * Listens only on sales_document, the single table its SQL reads.
   */
  private inner class SelectCustomerOpenAmountsQuery<out T : Any>(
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
     * Open is payable minus paid minus credited per finalized invoice, never below zero for one
     * invoice, so an overpaid invoice does not hide what another one still owes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1112837558,
        """
    |SELECT customer_id, SUM(MAX(due_payable_cents - paid_cents - credited_cents, 0)) AS open_cents
    |FROM sales_document
    |WHERE company_id = ? AND customer_id IS NOT NULL
    |  AND doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG')
    |  AND status NOT IN ('DRAFT', 'CANCELLED')
    |GROUP BY customer_id
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectCustomerOpenAmounts"
  }

  /**
   * Registers on incoming_invoice and open_item, since a payment recorded in an open item changes
   * the open amount without touching the invoice row.
   */
  private inner class SelectSupplierInvoiceStatsQuery<out T : Any>(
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
     * The open amount of an invoice is its gross less what its open item records as paid; paid
     * and cancelled invoices count zero.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1917807291,
        """
    |SELECT incoming_invoice.supplier_id,
    |  SUM(CASE WHEN incoming_invoice.payment_status IN ('PAID', 'CANCELLED') THEN 0
    |    ELSE incoming_invoice.gross - COALESCE(open_item.paid_amount, 0) END) AS open_cents,
    |  MAX(incoming_invoice.invoice_date) AS last_invoice_date
    |FROM incoming_invoice
    |LEFT JOIN open_item ON open_item.incoming_invoice_id = incoming_invoice.id
    |WHERE incoming_invoice.company_id = ? AND incoming_invoice.supplier_id IS NOT NULL
    |GROUP BY incoming_invoice.supplier_id
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "contacts.sq:selectSupplierInvoiceStats"
  }

  /**
   * Query object for the document timeline, listening on sales_document.
   */
  private inner class SelectCustomerTimelineDocumentsQuery<out T : Any>(
    public val customer_id: String,
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sales_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(547026940,
        """
    |SELECT id, doc_type, number, status, issue_date, grand_total_cents, subtotal_net_cents, paid_cents
    |FROM sales_document
    |WHERE customer_id = ? AND company_id = ?
    |ORDER BY issue_date DESC, created_at DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, customer_id)
      bindString(1, company_id)
    }

    override fun toString(): String = "contacts.sq:selectCustomerTimelineDocuments"
  }

  /**
   * Listens on all three joined tables: a new booking date in bank_transaction changes paid_on
   * even when the allocation row stays the same.
   */
  private inner class SelectCustomerTimelinePaymentsQuery<out T : Any>(
    public val customer_id: String,
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("payment_allocation", "sales_document", "bank_transaction",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("payment_allocation", "sales_document", "bank_transaction",
          listener = listener)
    }

    /**
     * paid_on is the booking date of the matched bank transaction, else the date part of
     * allocated_at, so it is always an ISO date.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(954249577,
        """
    |SELECT payment_allocation.id, payment_allocation.allocated_at, payment_allocation.amount_cents,
    |  sales_document.issue_date, sales_document.doc_type, sales_document.number AS doc_number,
    |  COALESCE(bank_transaction.booking_date, substr(payment_allocation.allocated_at, 1, 10)) AS paid_on
    |FROM payment_allocation
    |JOIN sales_document ON sales_document.id = payment_allocation.sales_document_id
    |LEFT JOIN bank_transaction ON bank_transaction.id = payment_allocation.bank_transaction_id
    |WHERE sales_document.customer_id = ? AND sales_document.company_id = ?
    |ORDER BY payment_allocation.allocated_at DESC
    """.trimMargin(), mapper, 2) {
      // Binds the customer first and the company second, as in the WHERE clause.
      bindString(0, customer_id)
      bindString(1, company_id)
    }

    override fun toString(): String = "contacts.sq:selectCustomerTimelinePayments"
  }
}
