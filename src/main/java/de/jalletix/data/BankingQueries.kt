/*
 * Runs the banking SQL through a SqlDriver and returns each row either to a mapper lambda from the
 * caller or to a generated row class. Most reads come as a pair: the generic overload takes a
 * mapper with one parameter per column and wraps it in a private inner Query class, and the plain
 * overload passes a lambda that builds the row type. Each Query class binds its arguments, runs
 * its SQL and registers listeners on the tables it reads. Each write runs one statement and then
 * calls notifyQueries with the tables it changed, which re-runs the live Query objects listening
 * on those names. Values pass through the adapters in both directions: Money as Long, dates and
 * timestamps as String.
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
 * Typed read and write access for banking: bank_account, bank_import_template, bank_import,
 * bank_transaction, reconciliation_allocation and payment, the bank links of payment_allocation,
 * and the match candidates read from open_item, sales_document, incoming_invoice, expense and
 * receipt. Money, date and timestamp columns are converted through the supplied adapters. Every
 * write notifies the tables it changed, so live queries on them run again. A transaction counts as
 * open while its status is UNMATCHED or PARTIALLY_MATCHED, and an allocation counts as active
 * while reversed_at is NULL.
 */
public class BankingQueries(
  driver: SqlDriver,
  private val bank_accountAdapter: Bank_account.Adapter,
  private val bank_transactionAdapter: Bank_transaction.Adapter,
  private val bank_import_templateAdapter: Bank_import_template.Adapter,
  private val bank_importAdapter: Bank_import.Adapter,
  private val reconciliation_allocationAdapter: Reconciliation_allocation.Adapter,
  private val paymentAdapter: Payment.Adapter,
  private val payment_allocationAdapter: Payment_allocation.Adapter,
  private val incoming_invoiceAdapter: Incoming_invoice.Adapter,
  private val expenseAdapter: Expense.Adapter,
  private val receiptAdapter: Receipt.Adapter,
  private val sales_documentAdapter: Sales_document.Adapter,
  private val open_itemAdapter: Open_item.Adapter,
) : TransacterImpl(driver) {
  /**
   * The cursor positions follow the SELECT list of SelectBankAccountByIdQuery, from 0 for id to 11
   * for created_at. Only bank_name, iban, bic and ledger_account_id (3, 4, 5 and 9) are passed on
   * as nullable. The other columns are read with !!, so a NULL in any of them throws before the
   * mapper runs. The bank_account adapters decode opening_balance_cents from a Long and the date
   * and timestamp from text.
   */
  public fun <T : Any> selectBankAccountById(
    id: String,
    mapper: (
      id: String,
      company_id: String,
      name: String,
      bank_name: String?,
      iban: String?,
      bic: String?,
      currency: String,
      opening_balance_cents: Money,
      opening_balance_date: LocalDate,
      ledger_account_id: String?,
      active: Boolean,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectBankAccountByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      bank_accountAdapter.opening_balance_centsAdapter.decode(cursor.getLong(7)!!),
      bank_accountAdapter.opening_balance_dateAdapter.decode(cursor.getString(8)!!),
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      bank_accountAdapter.created_atAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Builds the generated Bank_account row from the mapper overload, passing the values in column
   * order. The lambda names its first parameter id_ so that it does not shadow this function's id
   * argument. Adding a column therefore means changing the SQL, the mapper signature and this
   * constructor call together.
   */
  public fun selectBankAccountById(id: String): Query<Bank_account> = selectBankAccountById(id) {
      id_, company_id, name, bank_name, iban, bic, currency, opening_balance_cents,
      opening_balance_date, ledger_account_id, active, created_at ->
    Bank_account(
      id_,
      company_id,
      name,
      bank_name,
      iban,
      bic,
      currency,
      opening_balance_cents,
      opening_balance_date,
      ledger_account_id,
      active,
      created_at
    )
  }

  /**
   * Active accounts only, oldest first. selectAllBankAccountsByCompany includes the inactive ones.
   */
  public fun <T : Any> selectBankAccountsByCompany(
    company_id: String,
    mapper: (
      id: String,
      company_id: String,
      name: String,
      bank_name: String?,
      iban: String?,
      bic: String?,
      currency: String,
      opening_balance_cents: Money,
      opening_balance_date: LocalDate,
      ledger_account_id: String?,
      active: Boolean,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectBankAccountsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      bank_accountAdapter.opening_balance_centsAdapter.decode(cursor.getLong(7)!!),
      bank_accountAdapter.opening_balance_dateAdapter.decode(cursor.getString(8)!!),
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      bank_accountAdapter.created_atAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Uses the same mapping as selectBankAccountById, with company_id_ renamed so that the
   * function's company_id argument stays visible. The Query re-runs on every bank_account
   * notification. An account switched off with setBankAccountActive therefore drops out of a live
   * list on the next run.
   */
  public fun selectBankAccountsByCompany(company_id: String): Query<Bank_account> =
      selectBankAccountsByCompany(company_id) {
      id, company_id_, name, bank_name, iban, bic, currency, opening_balance_cents,
      opening_balance_date, ledger_account_id, active, created_at ->
    Bank_account(
      id,
      company_id_,
      name,
      bank_name,
      iban,
      bic,
      currency,
      opening_balance_cents,
      opening_balance_date,
      ledger_account_id,
      active,
      created_at
    )
  }

  /**
   * Active accounts come first, then the inactive ones, each group oldest first.
   */
  public fun <T : Any> selectAllBankAccountsByCompany(
    company_id: String,
    mapper: (
      id: String,
      company_id: String,
      name: String,
      bank_name: String?,
      iban: String?,
      bic: String?,
      currency: String,
      opening_balance_cents: Money,
      opening_balance_date: LocalDate,
      ledger_account_id: String?,
      active: Boolean,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectAllBankAccountsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      bank_accountAdapter.opening_balance_centsAdapter.decode(cursor.getLong(7)!!),
      bank_accountAdapter.opening_balance_dateAdapter.decode(cursor.getString(8)!!),
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      bank_accountAdapter.created_atAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Builds Bank_account rows for the full list. The SQL sorts by active DESC, so an account
   * deactivated with setBankAccountActive moves into the inactive group on the next run and is not
   * removed from the list.
   */
  public fun selectAllBankAccountsByCompany(company_id: String): Query<Bank_account> =
      selectAllBankAccountsByCompany(company_id) {
      id, company_id_, name, bank_name, iban, bic, currency, opening_balance_cents,
      opening_balance_date, ledger_account_id, active, created_at ->
    Bank_account(
      id,
      company_id_,
      name,
      bank_name,
      iban,
      bic,
      currency,
      opening_balance_cents,
      opening_balance_date,
      ledger_account_id,
      active,
      created_at
    )
  }

  /**
   * The IBAN is compared as stored, so callers pass it normalized (no spaces, upper case). A NULL
   * iban matches no row.
   */
  public fun <T : Any> selectBankAccountByIban(
    company_id: String,
    iban: String?,
    mapper: (
      id: String,
      company_id: String,
      name: String,
      bank_name: String?,
      iban: String?,
      bic: String?,
      currency: String,
      opening_balance_cents: Money,
      opening_balance_date: LocalDate,
      ledger_account_id: String?,
      active: Boolean,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectBankAccountByIbanQuery(company_id, iban) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      bank_accountAdapter.opening_balance_centsAdapter.decode(cursor.getLong(7)!!),
      bank_accountAdapter.opening_balance_dateAdapter.decode(cursor.getString(8)!!),
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      bank_accountAdapter.created_atAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * iban_ keeps the lambda parameter apart from the iban argument. The SQL filters only on company
   * and IBAN and has no active check, so a deactivated account with a matching IBAN is returned
   * too. If two accounts of the company share the IBAN, both come back.
   */
  public fun selectBankAccountByIban(company_id: String, iban: String?): Query<Bank_account> =
      selectBankAccountByIban(company_id, iban) {
      id, company_id_, name, bank_name, iban_, bic, currency, opening_balance_cents,
      opening_balance_date, ledger_account_id, active, created_at ->
    Bank_account(
      id,
      company_id_,
      name,
      bank_name,
      iban_,
      bic,
      currency,
      opening_balance_cents,
      opening_balance_date,
      ledger_account_id,
      active,
      created_at
    )
  }

  /**
   * Counts inactive accounts too, so a ledger account stays taken after its bank account is
   * deactivated.
   */
  public fun countBankAccountsByLedger(
    company_id: String,
    ledger_account_id: String?,
  ): Query<Long> =
      CountBankAccountsByLedgerQuery(company_id, ledger_account_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * One row per account, inactive ones included: the balance is the opening balance plus the sum of
   * all its transactions, in cents. An account without transactions has its opening balance and
   * zero counts.
   */
  public fun <T : Any> selectBankBalancesByCompany(
    company_id: String,
    mapper: (
      bank_account_id: String,
      balance_cents: Long,
      tx_count: Long,
      open_count: Long,
    ) -> T,
  ): Query<T> = SelectBankBalancesByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Wraps each aggregate row in the generated SelectBankBalancesByCompany class. balance_cents
   * stays a plain Long and not Money, because the mapper reads the computed value with getLong and
   * no adapter decodes it.
   */
  public fun selectBankBalancesByCompany(company_id: String): Query<SelectBankBalancesByCompany> =
      selectBankBalancesByCompany(company_id) {
      bank_account_id, balance_cents, tx_count, open_count ->
    SelectBankBalancesByCompany(
      bank_account_id,
      balance_cents,
      tx_count,
      open_count
    )
  }

  /**
   * The positions 0 to 14 follow the bank_transaction SELECT list. value_date (4) is the only
   * nullable date, so its text is decoded only when present. booking_date (3) and created_at (14)
   * go through their adapters under !!. amount_cents is the signed bank amount, decoded to Money.
   * status is passed on as raw text, and the SQL of other queries compares it with UNMATCHED and
   * PARTIALLY_MATCHED.
   */
  public fun <T : Any> selectBankTransactionById(
    id: String,
    mapper: (
      id: String,
      bank_account_id: String,
      bank_import_id: String?,
      booking_date: LocalDate,
      value_date: LocalDate?,
      amount_cents: Money,
      currency: String,
      counterparty_name: String?,
      counterparty_iban: String?,
      reference: String?,
      end_to_end_reference: String?,
      external_transaction_id: String?,
      fingerprint: String,
      status: String,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectBankTransactionByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      bank_transactionAdapter.booking_dateAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)?.let { bank_transactionAdapter.value_dateAdapter.decode(it) },
      bank_transactionAdapter.amount_centsAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      bank_transactionAdapter.created_atAdapter.decode(cursor.getString(14)!!)
    )
  }

  /**
   * Builds the generated Bank_transaction row, with id_ used so the lambda parameter does not
   * shadow the id argument. The values go to the constructor in the same order as the SELECT list.
   */
  public fun selectBankTransactionById(id: String): Query<Bank_transaction> =
      selectBankTransactionById(id) {
      id_, bank_account_id, bank_import_id, booking_date, value_date, amount_cents, currency,
      counterparty_name, counterparty_iban, reference, end_to_end_reference,
      external_transaction_id, fingerprint, status, created_at ->
    Bank_transaction(
      id_,
      bank_account_id,
      bank_import_id,
      booking_date,
      value_date,
      amount_cents,
      currency,
      counterparty_name,
      counterparty_iban,
      reference,
      end_to_end_reference,
      external_transaction_id,
      fingerprint,
      status,
      created_at
    )
  }

  /**
   * One page of the company's transactions, newest first, after the keyset cursor: rows booked
   * before cursorDate, or on cursorDate2 with an id below cursorId. A null cursorDate2 leaves only
   * the date condition, so the first page passes a date after every real booking date.
   */
  public fun <T : Any> selectBankTransactionsPage(
    companyId: String,
    accountId: String?,
    status: String?,
    openOnly: Long,
    openOrSince: LocalDate?,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    minCents: Long?,
    maxCents: Long?,
    text: String?,
    cursorDate: LocalDate,
    cursorDate2: LocalDate?,
    cursorId: String,
    lim: Long,
    mapper: (
      id: String,
      bank_account_id: String,
      bank_import_id: String?,
      booking_date: LocalDate,
      value_date: LocalDate?,
      amount_cents: Money,
      currency: String,
      counterparty_name: String?,
      counterparty_iban: String?,
      reference: String?,
      end_to_end_reference: String?,
      external_transaction_id: String?,
      fingerprint: String,
      status: String,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectBankTransactionsPageQuery(companyId, accountId, status, openOnly, openOrSince,
      fromDate, toDate, minCents, maxCents, text, cursorDate, cursorDate2, cursorId, lim
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      bank_transactionAdapter.booking_dateAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)?.let { bank_transactionAdapter.value_dateAdapter.decode(it) },
      bank_transactionAdapter.amount_centsAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      bank_transactionAdapter.created_atAdapter.decode(cursor.getString(14)!!)
    )
  }

  /**
   * Forwards all fourteen filter and cursor arguments in the order of the mapper overload. status_
   * keeps the row's status apart from the status filter argument. The filter may be null and means
   * all statuses; the row value is never null, because the mapper reads it with !!.
   */
  public fun selectBankTransactionsPage(
    companyId: String,
    accountId: String?,
    status: String?,
    openOnly: Long,
    openOrSince: LocalDate?,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    minCents: Long?,
    maxCents: Long?,
    text: String?,
    cursorDate: LocalDate,
    cursorDate2: LocalDate?,
    cursorId: String,
    lim: Long,
  ): Query<Bank_transaction> =
      selectBankTransactionsPage(companyId, accountId, status, openOnly, openOrSince, fromDate,
          toDate, minCents, maxCents, text, cursorDate, cursorDate2, cursorId, lim) {
      id, bank_account_id, bank_import_id, booking_date, value_date, amount_cents, currency,
      counterparty_name, counterparty_iban, reference, end_to_end_reference,
      external_transaction_id, fingerprint, status_, created_at ->
    Bank_transaction(
      id,
      bank_account_id,
      bank_import_id,
      booking_date,
      value_date,
      amount_cents,
      currency,
      counterparty_name,
      counterparty_iban,
      reference,
      end_to_end_reference,
      external_transaction_id,
      fingerprint,
      status_,
      created_at
    )
  }

  /**
   * The same WHERE clause as selectBankTransactionsPage without the cursor and limit, so the count
   * matches the pages. If one changes, the other must change with it.
   */
  public fun countBankTransactionsFiltered(
    companyId: String,
    accountId: String?,
    status: String?,
    openOnly: Long,
    openOrSince: LocalDate?,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    minCents: Long?,
    maxCents: Long?,
    text: String?,
  ): Query<Long> =
      CountBankTransactionsFilteredQuery(companyId, accountId, status, openOnly, openOrSince,
          fromDate, toDate, minCents, maxCents, text) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Uses the same two open statuses as the openOnly filter of the page query and counts them over
   * every account of the company. The join has no active check, so transactions of inactive
   * accounts count as well.
   */
  public fun countOpenBankTransactionsByCompany(company_id: String): Query<Long> =
      CountOpenBankTransactionsByCompanyQuery(company_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Date, amount and fingerprint of the account's transactions on the given dates, for the
   * possible-duplicate check of an import. Callers pass the dates in chunks, since each one is a
   * bound parameter.
   */
  public fun <T : Any> selectBankTransactionKeysOnDates(
    bank_account_id: String,
    booking_date: Collection<LocalDate>,
    mapper: (
      id: String,
      booking_date: LocalDate,
      amount_cents: Money,
      fingerprint: String,
    ) -> T,
  ): Query<T> = SelectBankTransactionKeysOnDatesQuery(bank_account_id, booking_date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      bank_transactionAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
      bank_transactionAdapter.amount_centsAdapter.decode(cursor.getLong(2)!!),
      cursor.getString(3)!!
    )
  }

  /**
   * Wraps each key row in the generated SelectBankTransactionKeysOnDates class. booking_date_
   * keeps the lambda parameter apart from the collection argument of the same name.
   */
  public fun selectBankTransactionKeysOnDates(
    bank_account_id: String,
    booking_date: Collection<LocalDate>,
  ): Query<SelectBankTransactionKeysOnDates> =
      selectBankTransactionKeysOnDates(bank_account_id, booking_date) {
      id, booking_date_, amount_cents, fingerprint ->
    SelectBankTransactionKeysOnDates(
      id,
      booking_date_,
      amount_cents,
      fingerprint
    )
  }

  /**
   * Those of the given fingerprints that the account already holds, i.e. the exact duplicates of an
   * import.
   */
  public fun selectExistingFingerprints(
    bank_account_id: String,
    fingerprint: Collection<String>,
  ): Query<String> =
      SelectExistingFingerprintsQuery(bank_account_id, fingerprint) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * undone_at, first_booking_date and last_booking_date (11 to 13) are nullable, so each is
   * decoded only when present. undone_at stays null until markBankImportUndone sets it. The two
   * booking dates hold whatever insertBankImport received, null included. The three counts are
   * read as plain Longs with no adapter.
   */
  public fun <T : Any> selectBankImportById(
    id: String,
    mapper: (
      id: String,
      bank_account_id: String,
      source_format: String,
      file_name: String,
      imported_at: Instant,
      template_id: String?,
      row_count: Long,
      imported_count: Long,
      duplicate_count: Long,
      status: String,
      document_id: String?,
      undone_at: Instant?,
      first_booking_date: LocalDate?,
      last_booking_date: LocalDate?,
    ) -> T,
  ): Query<T> = SelectBankImportByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      bank_importAdapter.imported_atAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)?.let { bank_importAdapter.undone_atAdapter.decode(it) },
      cursor.getString(12)?.let { bank_importAdapter.first_booking_dateAdapter.decode(it) },
      cursor.getString(13)?.let { bank_importAdapter.last_booking_dateAdapter.decode(it) }
    )
  }

  /**
   * Builds the generated Bank_import row, with id_ used so the lambda parameter does not shadow
   * the id argument. Every value is passed on unchanged, in column order.
   */
  public fun selectBankImportById(id: String): Query<Bank_import> = selectBankImportById(id) {
      id_, bank_account_id, source_format, file_name, imported_at, template_id, row_count,
      imported_count, duplicate_count, status, document_id, undone_at, first_booking_date,
      last_booking_date ->
    Bank_import(
      id_,
      bank_account_id,
      source_format,
      file_name,
      imported_at,
      template_id,
      row_count,
      imported_count,
      duplicate_count,
      status,
      document_id,
      undone_at,
      first_booking_date,
      last_booking_date
    )
  }

  /**
   * The import history, newest first, undone imports included, with the name of the account.
   */
  public fun <T : Any> selectBankImportsByCompany(
    company_id: String,
    mapper: (
      id: String,
      bank_account_id: String,
      source_format: String,
      file_name: String,
      imported_at: Instant,
      template_id: String?,
      row_count: Long,
      imported_count: Long,
      duplicate_count: Long,
      status: String,
      document_id: String?,
      undone_at: Instant?,
      first_booking_date: LocalDate?,
      last_booking_date: LocalDate?,
      account_name: String,
    ) -> T,
  ): Query<T> = SelectBankImportsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      bank_importAdapter.imported_atAdapter.decode(cursor.getString(4)!!),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)?.let { bank_importAdapter.undone_atAdapter.decode(it) },
      cursor.getString(12)?.let { bank_importAdapter.first_booking_dateAdapter.decode(it) },
      cursor.getString(13)?.let { bank_importAdapter.last_booking_dateAdapter.decode(it) },
      cursor.getString(14)!!
    )
  }

  /**
   * account_name at index 14 comes from the inner join with bank_account. An import whose account
   * row cannot be joined is therefore left out of the history altogether, rather than shown
   * without a name.
   */
  public fun selectBankImportsByCompany(company_id: String): Query<SelectBankImportsByCompany> =
      selectBankImportsByCompany(company_id) {
      id, bank_account_id, source_format, file_name, imported_at, template_id, row_count,
      imported_count, duplicate_count, status, document_id, undone_at, first_booking_date,
      last_booking_date, account_name ->
    SelectBankImportsByCompany(
      id,
      bank_account_id,
      source_format,
      file_name,
      imported_at,
      template_id,
      row_count,
      imported_count,
      duplicate_count,
      status,
      document_id,
      undone_at,
      first_booking_date,
      last_booking_date,
      account_name
    )
  }

  /**
   * Counts the import's transactions that are still allocated, or that a payment row points to
   * (payments stay, even reversed, and their foreign key would block deleting the transaction).
   * Zero means the import can be undone.
   */
  public fun countBookedAllocationsOfImport(bank_import_id: String?): Query<Long> =
      CountBookedAllocationsOfImportQuery(bank_import_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every column except id, company_id, name, source_format and created_at is nullable and passed
   * on as read. Only created_at goes through an adapter. The JSON columns stay raw strings, so
   * parsing the column mapping and the dialect is left to the caller.
   */
  public fun <T : Any> selectBankImportTemplatesByCompany(
    company_id: String,
    mapper: (
      id: String,
      company_id: String,
      bank_account_id: String?,
      name: String,
      source_format: String,
      column_mapping_json: String?,
      delimiter: String?,
      encoding: String?,
      date_format: String?,
      dialect_json: String?,
      header_signature: String?,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectBankImportTemplatesByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      bank_import_templateAdapter.created_atAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Builds Bank_import_template rows in the SQL's name order. company_id_ keeps the lambda
   * parameter apart from the company_id argument.
   */
  public fun selectBankImportTemplatesByCompany(company_id: String): Query<Bank_import_template> =
      selectBankImportTemplatesByCompany(company_id) {
      id, company_id_, bank_account_id, name, source_format, column_mapping_json, delimiter,
      encoding, date_format, dialect_json, header_signature, created_at ->
    Bank_import_template(
      id,
      company_id_,
      bank_account_id,
      name,
      source_format,
      column_mapping_json,
      delimiter,
      encoding,
      date_format,
      dialect_json,
      header_signature,
      created_at
    )
  }

  /**
   * Templates saved for the same header layout, newest first, so the first row is the one to
   * pre-select.
   */
  public fun <T : Any> selectBankImportTemplatesBySignature(
    company_id: String,
    header_signature: String?,
    mapper: (
      id: String,
      company_id: String,
      bank_account_id: String?,
      name: String,
      source_format: String,
      column_mapping_json: String?,
      delimiter: String?,
      encoding: String?,
      date_format: String?,
      dialect_json: String?,
      header_signature: String?,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectBankImportTemplatesBySignatureQuery(company_id, header_signature) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      bank_import_templateAdapter.created_atAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * header_signature_ keeps the lambda parameter apart from the argument. A null header_signature
   * argument returns no rows, because header_signature = NULL is never true in SQL. A template
   * saved without a signature can therefore be found only by company or by name.
   */
  public fun selectBankImportTemplatesBySignature(
    company_id: String,
    header_signature: String?,
  ): Query<Bank_import_template> =
      selectBankImportTemplatesBySignature(company_id, header_signature) {
      id, company_id_, bank_account_id, name, source_format, column_mapping_json, delimiter,
      encoding, date_format, dialect_json, header_signature_, created_at ->
    Bank_import_template(
      id,
      company_id_,
      bank_account_id,
      name,
      source_format,
      column_mapping_json,
      delimiter,
      encoding,
      date_format,
      dialect_json,
      header_signature_,
      created_at
    )
  }

  /**
   * Names are unique per company (UNIQUE(company_id, name)), so at most one row comes back.
   */
  public fun <T : Any> selectBankImportTemplateByName(
    company_id: String,
    name: String,
    mapper: (
      id: String,
      company_id: String,
      bank_account_id: String?,
      name: String,
      source_format: String,
      column_mapping_json: String?,
      delimiter: String?,
      encoding: String?,
      date_format: String?,
      dialect_json: String?,
      header_signature: String?,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectBankImportTemplateByNameQuery(company_id, name) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      bank_import_templateAdapter.created_atAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * name_ keeps the lambda parameter apart from the name argument. The lookup is an exact equality
   * on the stored text, with no trimming, so a name that differs only in surrounding spaces
   * matches nothing.
   */
  public fun selectBankImportTemplateByName(
    company_id: String,
    name: String,
  ): Query<Bank_import_template> =
      selectBankImportTemplateByName(company_id, name) {
      id, company_id_, bank_account_id, name_, source_format, column_mapping_json, delimiter,
      encoding, date_format, dialect_json, header_signature, created_at ->
    Bank_import_template(
      id,
      company_id_,
      bank_account_id,
      name_,
      source_format,
      column_mapping_json,
      delimiter,
      encoding,
      date_format,
      dialect_json,
      header_signature,
      created_at
    )
  }

  /**
   * All allocations of a transaction, reversed ones included.
   */
  public fun <T : Any> selectAllocationsByTransaction(
    bank_transaction_id: String,
    mapper: (
      id: String,
      bank_transaction_id: String,
      target_type: String,
      target_id: String?,
      amount_cents: Money,
      journal_entry_id: String?,
      link_only: Boolean,
      reversed_at: Instant?,
      reversal_entry_id: String?,
      note: String?,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectAllocationsByTransactionQuery(bank_transaction_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      reconciliation_allocationAdapter.amount_centsAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getString(7)?.let { reconciliation_allocationAdapter.reversed_atAdapter.decode(it) },
      cursor.getString(8),
      cursor.getString(9),
      reconciliation_allocationAdapter.created_atAdapter.decode(cursor.getString(10)!!)
    )
  }

  /**
   * Builds Reconciliation_allocation rows in created_at, id order, so allocations read back in the
   * order they were recorded. A tie on the timestamp is decided by id.
   */
  public fun selectAllocationsByTransaction(
    bank_transaction_id: String,
  ): Query<Reconciliation_allocation> =
      selectAllocationsByTransaction(bank_transaction_id) {
      id, bank_transaction_id_, target_type, target_id, amount_cents, journal_entry_id, link_only,
      reversed_at, reversal_entry_id, note, created_at ->
    Reconciliation_allocation(
      id,
      bank_transaction_id_,
      target_type,
      target_id,
      amount_cents,
      journal_entry_id,
      link_only,
      reversed_at,
      reversal_entry_id,
      note,
      created_at
    )
  }

  /**
   * Decodes the same columns as selectAllocationsByTransaction. Here the SQL also requires
   * reversed_at IS NULL, so column 7 always decodes to null and the mapper's reversed_at parameter
   * is null on every row.
   */
  public fun <T : Any> selectActiveAllocationsByTransaction(
    bank_transaction_id: String,
    mapper: (
      id: String,
      bank_transaction_id: String,
      target_type: String,
      target_id: String?,
      amount_cents: Money,
      journal_entry_id: String?,
      link_only: Boolean,
      reversed_at: Instant?,
      reversal_entry_id: String?,
      note: String?,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectActiveAllocationsByTransactionQuery(bank_transaction_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      reconciliation_allocationAdapter.amount_centsAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getString(7)?.let { reconciliation_allocationAdapter.reversed_atAdapter.decode(it) },
      cursor.getString(8),
      cursor.getString(9),
      reconciliation_allocationAdapter.created_atAdapter.decode(cursor.getString(10)!!)
    )
  }

  /**
   * Builds Reconciliation_allocation rows for active allocations only. bank_transaction_id_ keeps
   * the lambda parameter apart from the argument.
   */
  public fun selectActiveAllocationsByTransaction(
    bank_transaction_id: String,
  ): Query<Reconciliation_allocation> =
      selectActiveAllocationsByTransaction(bank_transaction_id) {
      id, bank_transaction_id_, target_type, target_id, amount_cents, journal_entry_id, link_only,
      reversed_at, reversal_entry_id, note, created_at ->
    Reconciliation_allocation(
      id,
      bank_transaction_id_,
      target_type,
      target_id,
      amount_cents,
      journal_entry_id,
      link_only,
      reversed_at,
      reversal_entry_id,
      note,
      created_at
    )
  }

  /**
   * Sum in cents of the active allocations. Allocation amounts are absolute, so the sum is compared
   * with the absolute bank amount. No allocation gives 0.
   */
  public fun selectAllocationsSumByTransaction(bank_transaction_id: String): Query<Long> =
      SelectAllocationsSumByTransactionQuery(bank_transaction_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * How often earlier transactions of the same counterparty were allocated to each target type.
   * Reversed allocations do not count.
   */
  public fun <T : Any> selectAllocationHistoryByCounterparty(
    company_id: String,
    counterparty_name: String?,
    mapper: (
      target_type: String,
      cnt: Long,
    ) -> T,
  ): Query<T> = SelectAllocationHistoryByCounterpartyQuery(company_id, counterparty_name
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Wraps each target_type and its count. The SQL compares counterparty_name exactly, so a name
   * spelled differently on another statement builds its own history. A null name matches no row
   * and gives an empty result.
   */
  public fun selectAllocationHistoryByCounterparty(
    company_id: String,
    counterparty_name: String?,
  ): Query<SelectAllocationHistoryByCounterparty> =
      selectAllocationHistoryByCounterparty(company_id, counterparty_name) {
      target_type, cnt ->
    SelectAllocationHistoryByCounterparty(
      target_type,
      cnt
    )
  }

  /**
   * The customer table holds no IBAN, so a customer's IBANs are learned from the bank transactions
   * that were allocated to the customer's documents or credit. UNION removes repeated pairs.
   */
  public fun <T : Any> selectKnownCustomerIbans(
    company_id: String,
    mapper: (
      party_id: String,
      iban: String,
    ) -> T,
  ): Query<T> = SelectKnownCustomerIbansQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * party_id is a customer id from either branch of the UNION. It is sd.customer_id for
   * allocations to sales documents and the allocation's own target_id for CUSTOMER_CREDIT
   * allocations. The same customer and IBAN seen through both branches gives one row.
   */
  public fun selectKnownCustomerIbans(company_id: String): Query<SelectKnownCustomerIbans> =
      selectKnownCustomerIbans(company_id) {
      party_id, iban ->
    SelectKnownCustomerIbans(
      party_id,
      iban
    )
  }

  /**
   * The IBAN stored on each supplier, plus the IBANs of bank transactions allocated to the
   * supplier's invoices.
   */
  public fun <T : Any> selectKnownSupplierIbans(
    company_id: String,
    mapper: (
      party_id: String,
      iban: String,
    ) -> T,
  ): Query<T> = SelectKnownSupplierIbansQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * A supplier whose stored IBAN also appears on an allocated transaction gives a single row,
   * because UNION drops the repeated pair. The same IBAN written with different spacing or case
   * gives two rows, since the texts differ.
   */
  public fun selectKnownSupplierIbans(company_id: String): Query<SelectKnownSupplierIbans> =
      selectKnownSupplierIbans(company_id) {
      party_id, iban ->
    SelectKnownSupplierIbans(
      party_id,
      iban
    )
  }

  /**
   * Unsettled customer open items of sales documents with a positive amount, earliest due first.
   * The customer name is the company name, else first and last name; a missing customer gives an
   * empty name.
   */
  public fun <T : Any> selectOpenReceivableCandidates(
    company_id: String,
    mapper: (
      open_item_id: String,
      sales_document_id: String,
      number: String?,
      issue_date: LocalDate,
      due_date: LocalDate?,
      original_amount: Money,
      paid_amount: Money,
      customer_id: String,
      customer_name: String,
      customer_number: String?,
    ) -> T,
  ): Query<T> = SelectOpenReceivableCandidatesQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)?.let { open_itemAdapter.due_dateAdapter.decode(it) },
      open_itemAdapter.original_amountAdapter.decode(cursor.getLong(5)!!),
      open_itemAdapter.paid_amountAdapter.decode(cursor.getLong(6)!!),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * The rows arrive in the SQL's order: by due date, or by issue date where the open item has no
   * due date, then by document number. original_amount and paid_amount come back separately
   * through the open_item adapters; the SQL computes no remaining amount.
   */
  public fun selectOpenReceivableCandidates(
    company_id: String,
  ): Query<SelectOpenReceivableCandidates> =
      selectOpenReceivableCandidates(company_id) {
      open_item_id, sales_document_id, number, issue_date, due_date, original_amount, paid_amount,
      customer_id, customer_name, customer_number ->
    SelectOpenReceivableCandidates(
      open_item_id,
      sales_document_id,
      number,
      issue_date,
      due_date,
      original_amount,
      paid_amount,
      customer_id,
      customer_name,
      customer_number
    )
  }

  /**
   * Like selectOpenReceivableCandidates, but the negative open items of credit notes, which are
   * refunded to the customer.
   */
  public fun <T : Any> selectOpenCreditNoteCandidates(
    company_id: String,
    mapper: (
      open_item_id: String,
      sales_document_id: String,
      number: String?,
      issue_date: LocalDate,
      due_date: LocalDate?,
      original_amount: Money,
      paid_amount: Money,
      customer_id: String,
      customer_name: String,
      customer_number: String?,
    ) -> T,
  ): Query<T> = SelectOpenCreditNoteCandidatesQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)?.let { open_itemAdapter.due_dateAdapter.decode(it) },
      open_itemAdapter.original_amountAdapter.decode(cursor.getLong(5)!!),
      open_itemAdapter.paid_amountAdapter.decode(cursor.getLong(6)!!),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * Uses the same mapping as selectOpenReceivableCandidates. Here original_amount is below zero on
   * every row, because the SQL keeps only o.original_amount < 0. An item of exactly 0 appears in
   * neither list.
   */
  public fun selectOpenCreditNoteCandidates(
    company_id: String,
  ): Query<SelectOpenCreditNoteCandidates> =
      selectOpenCreditNoteCandidates(company_id) {
      open_item_id, sales_document_id, number, issue_date, due_date, original_amount, paid_amount,
      customer_id, customer_name, customer_number ->
    SelectOpenCreditNoteCandidates(
      open_item_id,
      sales_document_id,
      number,
      issue_date,
      due_date,
      original_amount,
      paid_amount,
      customer_id,
      customer_name,
      customer_number
    )
  }

  /**
   * Unsettled supplier open items of incoming invoices, earliest due first, with the supplier if
   * the invoice names one.
   */
  public fun <T : Any> selectOpenPayableCandidates(
    company_id: String,
    mapper: (
      open_item_id: String,
      incoming_invoice_id: String,
      invoice_number: String?,
      invoice_date: LocalDate,
      due_date: LocalDate?,
      original_amount: Money,
      paid_amount: Money,
      supplier_id: String?,
      supplier_name: String?,
      supplier_iban: String?,
    ) -> T,
  ): Query<T> = SelectOpenPayableCandidatesQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)?.let { open_itemAdapter.due_dateAdapter.decode(it) },
      open_itemAdapter.original_amountAdapter.decode(cursor.getLong(5)!!),
      open_itemAdapter.paid_amountAdapter.decode(cursor.getLong(6)!!),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  /**
   * supplier_id, supplier_name and supplier_iban are all nullable. The invoice may name no
   * supplier, and the LEFT JOIN then leaves the supplier columns null. The item is still returned
   * and matched only by amount and date.
   */
  public fun selectOpenPayableCandidates(company_id: String): Query<SelectOpenPayableCandidates> =
      selectOpenPayableCandidates(company_id) {
      open_item_id, incoming_invoice_id, invoice_number, invoice_date, due_date, original_amount,
      paid_amount, supplier_id, supplier_name, supplier_iban ->
    SelectOpenPayableCandidates(
      open_item_id,
      incoming_invoice_id,
      invoice_number,
      invoice_date,
      due_date,
      original_amount,
      paid_amount,
      supplier_id,
      supplier_name,
      supplier_iban
    )
  }

  /**
   * Incoming invoices already recorded as paid for exactly this gross amount and not yet linked to
   * a bank transaction.
   */
  public fun <T : Any> selectPaidIncomingInvoiceCandidates(
    company_id: String,
    gross: Money,
    mapper: (
      incoming_invoice_id: String,
      invoice_number: String?,
      invoice_date: LocalDate,
      gross: Money,
      supplier_id: String?,
      supplier_name: String?,
      supplier_iban: String?,
    ) -> T,
  ): Query<T> = SelectPaidIncomingInvoiceCandidatesQuery(company_id, gross) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      incoming_invoiceAdapter.invoice_dateAdapter.decode(cursor.getString(2)!!),
      incoming_invoiceAdapter.grossAdapter.decode(cursor.getLong(3)!!),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * gross_ keeps the lambda parameter apart from the gross argument. The SQL filters on ii.gross =
   * ?, so both hold the same encoded amount on every row. A candidate one cent off is not
   * returned.
   */
  public fun selectPaidIncomingInvoiceCandidates(
    company_id: String,
    gross: Money,
  ): Query<SelectPaidIncomingInvoiceCandidates> =
      selectPaidIncomingInvoiceCandidates(company_id, gross) {
      incoming_invoice_id, invoice_number, invoice_date, gross_, supplier_id, supplier_name,
      supplier_iban ->
    SelectPaidIncomingInvoiceCandidates(
      incoming_invoice_id,
      invoice_number,
      invoice_date,
      gross_,
      supplier_id,
      supplier_name,
      supplier_iban
    )
  }

  /**
   * Bank-paid expenses of exactly this gross amount that no bank transaction is linked to. An
   * expense whose own allocation was reversed is cancelled and stays out; one whose link-only
   * allocation was reversed is offered again.
   */
  public fun <T : Any> selectUnlinkedBankExpenseCandidates(
    company_id: String,
    gross: Money,
    mapper: (
      expense_id: String,
      date: LocalDate,
      merchant: String?,
      description: String?,
      gross: Money,
      journal_entry_id: String?,
    ) -> T,
  ): Query<T> = SelectUnlinkedBankExpenseCandidatesQuery(company_id, gross) { cursor ->
    mapper(
      cursor.getString(0)!!,
      expenseAdapter.dateAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2),
      cursor.getString(3),
      expenseAdapter.grossAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5)
    )
  }

  /**
   * gross_ equals the gross argument on every row for the same reason. journal_entry_id is the
   * expense's own posting and may be null. date comes from the expense adapter and is the value
   * the SQL sorts by, newest first.
   */
  public fun selectUnlinkedBankExpenseCandidates(
    company_id: String,
    gross: Money,
  ): Query<SelectUnlinkedBankExpenseCandidates> =
      selectUnlinkedBankExpenseCandidates(company_id, gross) {
      expense_id, date, merchant, description, gross_, journal_entry_id ->
    SelectUnlinkedBankExpenseCandidates(
      expense_id,
      date,
      merchant,
      description,
      gross_,
      journal_entry_id
    )
  }

  /**
   * Manually recorded payments of exactly this amount that are not yet linked to a bank
   * transaction.
   */
  public fun <T : Any> selectManuallyPaidSalesCandidates(
    company_id: String,
    amount_cents: Money,
    mapper: (
      allocation_id: String,
      sales_document_id: String,
      amount_cents: Money,
      allocated_at: Instant,
      number: String?,
      issue_date: LocalDate,
      customer_id: String?,
      customer_name: String,
    ) -> T,
  ): Query<T> = SelectManuallyPaidSalesCandidatesQuery(company_id, amount_cents) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      payment_allocationAdapter.amount_centsAdapter.decode(cursor.getLong(2)!!),
      payment_allocationAdapter.allocated_atAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4),
      sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6),
      cursor.getString(7)!!
    )
  }

  /**
   * customer_id is nullable because it is taken from the sales document. customer_name is never
   * null: when no customer row matches, the name expression yields an empty string. amount_cents_
   * equals the requested amount on every row.
   */
  public fun selectManuallyPaidSalesCandidates(
    company_id: String,
    amount_cents: Money,
  ): Query<SelectManuallyPaidSalesCandidates> =
      selectManuallyPaidSalesCandidates(company_id, amount_cents) {
      allocation_id, sales_document_id, amount_cents_, allocated_at, number, issue_date,
      customer_id, customer_name ->
    SelectManuallyPaidSalesCandidates(
      allocation_id,
      sales_document_id,
      amount_cents_,
      allocated_at,
      number,
      issue_date,
      customer_id,
      customer_name
    )
  }

  /**
   * Receipts not yet booked as an expense or invoice. Only receipts with a recognised gross amount
   * are offered.
   */
  public fun <T : Any> selectUnbookedReceiptCandidates(
    company_id: String,
    mapper: (
      receipt_id: String,
      merchant_guess: String?,
      date_guess: LocalDate?,
      gross_guess: Money,
      payment_info: String?,
      status: String,
      document_id: String,
      suggested_account_id: String?,
    ) -> T,
  ): Query<T> = SelectUnbookedReceiptCandidatesQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)?.let { receiptAdapter.date_guessAdapter.decode(it) },
      receiptAdapter.gross_guessAdapter.decode(cursor.getLong(3)!!),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * gross_guess is decoded with !!, which holds because the SQL drops receipts whose gross_guess
   * is NULL. date_guess may still be null and is decoded only when present. document_id and status
   * are read as non-null text.
   */
  public fun selectUnbookedReceiptCandidates(
    company_id: String,
  ): Query<SelectUnbookedReceiptCandidates> =
      selectUnbookedReceiptCandidates(company_id) {
      receipt_id, merchant_guess, date_guess, gross_guess, payment_info, status, document_id,
      suggested_account_id ->
    SelectUnbookedReceiptCandidates(
      receipt_id,
      merchant_guess,
      date_guess,
      gross_guess,
      payment_info,
      status,
      document_id,
      suggested_account_id
    )
  }

  /**
   * Writes every column, including active and created_at, which updateBankAccount never changes
   * afterwards. An account that should start inactive must be inserted with active false or
   * switched later with setBankAccountActive.
   */
  public fun insertBankAccount(
    id: String,
    company_id: String,
    name: String,
    bank_name: String?,
    iban: String?,
    bic: String?,
    currency: String,
    opening_balance_cents: Money,
    opening_balance_date: LocalDate,
    ledger_account_id: String?,
    active: Boolean,
    created_at: Instant,
  ): QueryResult<Long> {
    // The last argument, 12, is the number of bound parameters. It must equal the ? placeholders
    // and the bind calls that follow, whose indexes are 0-based in the order of the column list.
    val result = driver.execute(1394568836, """
    |INSERT INTO bank_account (id, company_id, name, bank_name, iban, bic, currency, opening_balance_cents, opening_balance_date, ledger_account_id, active, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 12) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, name)
          bindString(3, bank_name)
          bindString(4, iban)
          bindString(5, bic)
          bindString(6, currency)
          // The amount is bound as a Long, while the date and timestamp are bound as the adapter's
          // text. The ordering and comparisons of the read queries therefore work on the encoded
          // values.
          bindLong(7, bank_accountAdapter.opening_balance_centsAdapter.encode(opening_balance_cents))
          bindString(8, bank_accountAdapter.opening_balance_dateAdapter.encode(opening_balance_date))
          bindString(9, ledger_account_id)
          // The active = 1 filter of selectBankAccountsByCompany and the active DESC order of
          // selectAllBankAccountsByCompany rely on true being stored as 1.
          bindBoolean(10, active)
          bindString(11, bank_accountAdapter.created_atAdapter.encode(created_at))
        }
    // Emitting bank_account re-runs every live query registered on that table. Besides the account
    // lists, that includes the balance, transaction page, counts, import history and counterparty
    // history. Inside a transaction, TransacterImpl holds the notification until commit.
    notifyQueries(1394568836) { emit ->
      emit("bank_account")
    }
    return result
  }

  /**
   * Returns the number of rows the driver reports as changed, so an unknown id changes nothing and
   * yields 0. Changing ledger_account_id moves the account out of the count for its old ledger in
   * countBankAccountsByLedger.
   */
  public fun updateBankAccount(
    name: String,
    bank_name: String?,
    iban: String?,
    bic: String?,
    opening_balance_cents: Money,
    opening_balance_date: LocalDate,
    ledger_account_id: String?,
    id: String,
  ): QueryResult<Long> {
    // company_id, currency, active and created_at keep their values.
    val result = driver.execute(2089062004, """
    |UPDATE bank_account SET name = ?, bank_name = ?, iban = ?, bic = ?, opening_balance_cents = ?,
    |    opening_balance_date = ?, ledger_account_id = ?
    |WHERE id = ?
    """.trimMargin(), 8) {
          bindString(0, name)
          bindString(1, bank_name)
          bindString(2, iban)
          bindString(3, bic)
          bindLong(4, bank_accountAdapter.opening_balance_centsAdapter.encode(opening_balance_cents))
          bindString(5, bank_accountAdapter.opening_balance_dateAdapter.encode(opening_balance_date))
          bindString(6, ledger_account_id)
          bindString(7, id)
        }
    notifyQueries(2089062004) { emit ->
      emit("bank_account")
    }
    return result
  }

  /**
   * Only the flag changes. The account's transactions, imports and balance row stay, and
   * countBankAccountsByLedger still counts the account, so its ledger account remains taken.
   */
  public fun setBankAccountActive(active: Boolean, id: String): QueryResult<Long> {
    val result = driver.execute(1741465673, """
    |UPDATE bank_account SET active = ? WHERE id = ?
    """.trimMargin(), 2) {
          bindBoolean(0, active)
          bindString(1, id)
        }
    notifyQueries(1741465673) { emit ->
      emit("bank_account")
    }
    return result
  }

  /**
   * A second template with the same company and name breaks UNIQUE(company_id, name), and the
   * insert fails. To overwrite an existing name, the row is found with
   * selectBankImportTemplateByName and changed with updateBankImportTemplate.
   */
  public fun insertBankImportTemplate(
    id: String,
    company_id: String,
    bank_account_id: String?,
    name: String,
    source_format: String,
    column_mapping_json: String?,
    delimiter: String?,
    encoding: String?,
    date_format: String?,
    dialect_json: String?,
    header_signature: String?,
    created_at: Instant,
  ): QueryResult<Long> {
    // Twelve parameters, one per listed column. created_at is the only value that goes through an
    // adapter; the template's text fields are bound as given, nulls included.
    val result = driver.execute(289475336, """
    |INSERT INTO bank_import_template (id, company_id, bank_account_id, name, source_format, column_mapping_json, delimiter, encoding, date_format, dialect_json, header_signature, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 12) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, bank_account_id)
          bindString(3, name)
          bindString(4, source_format)
          bindString(5, column_mapping_json)
          bindString(6, delimiter)
          bindString(7, encoding)
          bindString(8, date_format)
          bindString(9, dialect_json)
          bindString(10, header_signature)
          bindString(11, bank_import_templateAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(289475336) { emit ->
      emit("bank_import_template")
    }
    return result
  }

  /**
   * An unknown id updates nothing and returns 0. Each nullable argument overwrites its column, so
   * passing null clears a previously saved delimiter, encoding, mapping or signature.
   */
  public fun updateBankImportTemplate(
    bank_account_id: String?,
    source_format: String,
    column_mapping_json: String?,
    delimiter: String?,
    encoding: String?,
    date_format: String?,
    dialect_json: String?,
    header_signature: String?,
    id: String,
  ): QueryResult<Long> {
    // company_id, name and created_at are kept, so an overwritten template keeps its identity.
    val result = driver.execute(600120600, """
    |UPDATE bank_import_template SET bank_account_id = ?, source_format = ?, column_mapping_json = ?,
    |    delimiter = ?, encoding = ?, date_format = ?, dialect_json = ?, header_signature = ?
    |WHERE id = ?
    """.trimMargin(), 9) {
          bindString(0, bank_account_id)
          bindString(1, source_format)
          bindString(2, column_mapping_json)
          bindString(3, delimiter)
          bindString(4, encoding)
          bindString(5, date_format)
          bindString(6, dialect_json)
          bindString(7, header_signature)
          bindString(8, id)
        }
    notifyQueries(600120600) { emit ->
      emit("bank_import_template")
    }
    return result
  }

  /**
   * status is written as given. In the shown code, markBankImportUndone is the only write that
   * sets UNDONE, and it does so through a literal in its SQL. The three counts are stored exactly
   * as passed, with no check against the transactions actually inserted.
   */
  public fun insertBankImport(
    id: String,
    bank_account_id: String,
    source_format: String,
    file_name: String,
    imported_at: Instant,
    template_id: String?,
    row_count: Long,
    imported_count: Long,
    duplicate_count: Long,
    status: String,
    document_id: String?,
    undone_at: Instant?,
    first_booking_date: LocalDate?,
    last_booking_date: LocalDate?,
  ): QueryResult<Long> {
    val result = driver.execute(560736366, """
    |INSERT INTO bank_import (id, bank_account_id, source_format, file_name, imported_at, template_id, row_count, imported_count, duplicate_count, status, document_id, undone_at, first_booking_date, last_booking_date)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 14) {
          bindString(0, id)
          bindString(1, bank_account_id)
          bindString(2, source_format)
          bindString(3, file_name)
          bindString(4, bank_importAdapter.imported_atAdapter.encode(imported_at))
          bindString(5, template_id)
          bindLong(6, row_count)
          bindLong(7, imported_count)
          bindLong(8, duplicate_count)
          bindString(9, status)
          bindString(10, document_id)
          // Each nullable time or date is encoded only when present. A null binds SQL NULL and
          // never reaches the adapter.
          bindString(11, undone_at?.let { bank_importAdapter.undone_atAdapter.encode(it) })
          bindString(12, first_booking_date?.let { bank_importAdapter.first_booking_dateAdapter.encode(it) })
          bindString(13, last_booking_date?.let { bank_importAdapter.last_booking_dateAdapter.encode(it) })
        }
    notifyQueries(560736366) { emit ->
      emit("bank_import")
    }
    return result
  }

  /**
   * The import row stays as the record that the file was imported; only its status changes.
   */
  public fun markBankImportUndone(undone_at: Instant, id: String): QueryResult<Long> {
    // The SQL writes the literal 'UNDONE' itself, so the caller passes only the time and the id.
    // An unknown id changes nothing and returns 0.
    val result = driver.execute(1367312573, """
    |UPDATE bank_import SET status = 'UNDONE', undone_at = ? WHERE id = ?
    """.trimMargin(), 2) {
          bindString(0, bank_importAdapter.undone_atAdapter.encode(undone_at))
          bindString(1, id)
        }
    notifyQueries(1367312573) { emit ->
      emit("bank_import")
    }
    return result
  }

  /**
   * A row whose fingerprint the account already holds is skipped (UNIQUE(bank_account_id,
   * fingerprint)), so re-importing a statement adds nothing. The returned count is 1 for a written
   * row and 0 for a skipped one.
   */
  public fun insertBankTransaction(
    id: String,
    bank_account_id: String,
    bank_import_id: String?,
    booking_date: LocalDate,
    value_date: LocalDate?,
    amount_cents: Money,
    currency: String,
    counterparty_name: String?,
    counterparty_iban: String?,
    reference: String?,
    end_to_end_reference: String?,
    external_transaction_id: String?,
    fingerprint: String,
    status: String,
    created_at: Instant,
  ): QueryResult<Long> {
    // In SQLite, OR IGNORE also skips a row that breaks any other UNIQUE, NOT NULL or CHECK rule,
    // such as a reused id, and reports 0 the same way. A 0 therefore does not by itself prove a
    // fingerprint match.
    val result = driver.execute(220509109, """
    |INSERT OR IGNORE INTO bank_transaction (id, bank_account_id, bank_import_id, booking_date, value_date, amount_cents, currency, counterparty_name, counterparty_iban, reference, end_to_end_reference, external_transaction_id, fingerprint, status, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 15) {
          bindString(0, id)
          bindString(1, bank_account_id)
          bindString(2, bank_import_id)
          // booking_date is stored as the adapter's text. The page query's cursor, its date
          // filters and selectBankTransactionKeysOnDates all compare that text, so they rely on
          // the encoding sorting in date order.
          bindString(3, bank_transactionAdapter.booking_dateAdapter.encode(booking_date))
          bindString(4, value_date?.let { bank_transactionAdapter.value_dateAdapter.encode(it) })
          bindLong(5, bank_transactionAdapter.amount_centsAdapter.encode(amount_cents))
          bindString(6, currency)
          bindString(7, counterparty_name)
          bindString(8, counterparty_iban)
          bindString(9, reference)
          bindString(10, end_to_end_reference)
          bindString(11, external_transaction_id)
          bindString(12, fingerprint)
          bindString(13, status)
          bindString(14, bank_transactionAdapter.created_atAdapter.encode(created_at))
        }
    // bank_transaction is emitted even when the row was ignored, so listeners may re-run without
    // any change in their results.
    notifyQueries(220509109) { emit ->
      emit("bank_transaction")
    }
    return result
  }

  /**
   * Any text is accepted. The balance, page, count and open-count queries treat only UNMATCHED and
   * PARTIALLY_MATCHED as open, so any other status makes the transaction closed in all of them.
   */
  public fun updateBankTransactionStatus(status: String, id: String): QueryResult<Long> {
    val result = driver.execute(1337919479, """
    |UPDATE bank_transaction SET status = ? WHERE id = ?
    """.trimMargin(), 2) {
          bindString(0, status)
          bindString(1, id)
        }
    notifyQueries(1337919479) { emit ->
      emit("bank_transaction")
    }
    return result
  }

  /**
   * A null bank_import_id matches no transaction in the subquery, so nothing is deleted. Unlike
   * markAllocationReversed, this removes the rows outright, reversed ones included. Only
   * reconciliation_allocation is emitted, because bank_transaction is not touched.
   */
  public fun deleteAllocationsOfImport(bank_import_id: String?): QueryResult<Long> {
    val result = driver.execute(-1638618096, """
    |DELETE FROM reconciliation_allocation
    |WHERE bank_transaction_id IN (SELECT id FROM bank_transaction WHERE bank_import_id = ?)
    """.trimMargin(), 1) {
          bindString(0, bank_import_id)
        }
    notifyQueries(-1638618096) { emit ->
      emit("reconciliation_allocation")
    }
    return result
  }

  /**
   * A null bank_import_id deletes nothing, since bank_import_id = NULL is never true. Transactions
   * stored without an import therefore cannot be removed through this call.
   */
  public fun deleteBankTransactionsOfImport(bank_import_id: String?): QueryResult<Long> {
    // Allocations go with their transaction (ON DELETE CASCADE), so both tables are notified.
    val result = driver.execute(85386956, """
    |DELETE FROM bank_transaction WHERE bank_import_id = ?
    """.trimMargin(), 1) {
          bindString(0, bank_import_id)
        }
    notifyQueries(85386956) { emit ->
      emit("bank_transaction")
      emit("reconciliation_allocation")
    }
    return result
  }

  /**
   * A new allocation is always active: reversed_at and reversal_entry_id start as NULL.
   */
  public fun insertReconciliationAllocation(
    id: String,
    bank_transaction_id: String,
    target_type: String,
    target_id: String?,
    amount_cents: Money,
    journal_entry_id: String?,
    link_only: Boolean,
    note: String?,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(1954962640, """
    |INSERT INTO reconciliation_allocation (id, bank_transaction_id, target_type, target_id, amount_cents,
    |    journal_entry_id, link_only, note, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, bank_transaction_id)
          bindString(2, target_type)
          bindString(3, target_id)
          bindLong(4, reconciliation_allocationAdapter.amount_centsAdapter.encode(amount_cents))
          bindString(5, journal_entry_id)
          // link_only decides how selectUnlinkedBankExpenseCandidates treats the allocation after
          // a reversal. A reversed allocation with link_only true no longer blocks the expense. A
          // reversed allocation with link_only false keeps it out of the candidates.
          bindBoolean(6, link_only)
          bindString(7, note)
          bindString(8, reconciliation_allocationAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(1954962640) { emit ->
      emit("reconciliation_allocation")
    }
    return result
  }

  /**
   * The row is kept; reversal_entry_id is NULL for an allocation that had no posting of its own.
   */
  public fun markAllocationReversed(
    reversed_at: Instant,
    reversal_entry_id: String?,
    id: String,
  ): QueryResult<Long> {
    // An unknown id updates nothing and returns 0. A second call on the same row overwrites
    // reversed_at and reversal_entry_id with the new values, unlike
    // markPaymentsOfTransactionReversed, which skips rows already reversed.
    val result = driver.execute(1586187587, """
    |UPDATE reconciliation_allocation SET reversed_at = ?, reversal_entry_id = ? WHERE id = ?
    """.trimMargin(), 3) {
          bindString(0, reconciliation_allocationAdapter.reversed_atAdapter.encode(reversed_at))
          bindString(1, reversal_entry_id)
          bindString(2, id)
        }
    notifyQueries(1586187587) { emit ->
      emit("reconciliation_allocation")
    }
    return result
  }

  /**
   * The three target ids, sales_document_id, incoming_invoice_id and expense_id, are each nullable
   * and written as given; the statement does not check how many are set. A payment with a
   * bank_transaction_id counts in countBookedAllocationsOfImport and so blocks undoing that
   * transaction's import.
   */
  public fun insertPayment(
    id: String,
    company_id: String,
    sales_document_id: String?,
    incoming_invoice_id: String?,
    expense_id: String?,
    bank_transaction_id: String?,
    amount_cents: Money,
    direction: String,
    method: String,
    journal_entry_id: String?,
    note: String?,
    paid_at: LocalDate,
    created_at: Instant,
  ): QueryResult<Long> {
    // Thirteen parameters in column order. amount_cents, paid_at and created_at go through the
    // payment adapters; direction and method are bound as raw text.
    val result = driver.execute(2044121529, """
    |INSERT INTO payment (id, company_id, sales_document_id, incoming_invoice_id, expense_id, bank_transaction_id,
    |    amount_cents, direction, method, journal_entry_id, note, paid_at, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 13) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, sales_document_id)
          bindString(3, incoming_invoice_id)
          bindString(4, expense_id)
          bindString(5, bank_transaction_id)
          bindLong(6, paymentAdapter.amount_centsAdapter.encode(amount_cents))
          bindString(7, direction)
          bindString(8, method)
          bindString(9, journal_entry_id)
          bindString(10, note)
          bindString(11, paymentAdapter.paid_atAdapter.encode(paid_at))
          bindString(12, paymentAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(2044121529) { emit ->
      emit("payment")
    }
    return result
  }

  /**
   * Payments reversed earlier keep their first reversal time.
   */
  public fun markPaymentsOfTransactionReversed(
    reversed_at: Instant,
    bank_transaction_id: String?,
  ): QueryResult<Long> {
    // A null bank_transaction_id matches no payment, so payments without a transaction are never
    // touched. The returned count covers only the rows that were still unreversed.
    val result = driver.execute(14269723, """
    |UPDATE payment SET reversed_at = ? WHERE bank_transaction_id = ? AND reversed_at IS NULL
    """.trimMargin(), 2) {
          bindString(0, paymentAdapter.reversed_atAdapter.encode(reversed_at))
          bindString(1, bank_transaction_id)
        }
    notifyQueries(14269723) { emit ->
      emit("payment")
    }
    return result
  }

  /**
   * Links a manually recorded payment to the bank transaction that carried it; from then on it is a
   * BANK payment. unlinkPaymentAllocationsOfBankTransaction undoes both.
   */
  public fun linkPaymentAllocationToBankTransaction(
    bank_transaction_id: String?,
    id: String,
  ): QueryResult<Long> {
    // An unknown id changes nothing and returns 0. The update has no condition on the current
    // payment_type or transaction, so calling it on a row that is already linked moves that row to
    // the new transaction.
    val result = driver.execute(-534654321, """
    |UPDATE payment_allocation SET bank_transaction_id = ?, payment_type = 'BANK' WHERE id = ?
    """.trimMargin(), 2) {
          bindString(0, bank_transaction_id)
          bindString(1, id)
        }
    notifyQueries(-534654321) { emit ->
      emit("payment_allocation")
    }
    return result
  }

  /**
   * The payment stays as the manual payment it was before it was linked.
   */
  public fun unlinkPaymentAllocationsOfBankTransaction(
    bank_transaction_id: String?,
    id: String,
  ): QueryResult<Long> {
    // Both conditions must hold, so the row is reset only while it is still linked to the given
    // transaction. Passing a different transaction id leaves it linked and returns 0. Once reset,
    // the row matches selectManuallyPaidSalesCandidates again.
    val result = driver.execute(-1655409257, """
    |UPDATE payment_allocation SET bank_transaction_id = NULL, payment_type = 'MANUAL'
    |WHERE bank_transaction_id = ? AND id = ?
    """.trimMargin(), 2) {
          bindString(0, bank_transaction_id)
          bindString(1, id)
        }
    notifyQueries(-1655409257) { emit ->
      emit("payment_allocation")
    }
    return result
  }

  /**
   * Replaces the notes completely, and a null clears them. Only expense is emitted, so any live
   * query on that table re-runs, selectUnlinkedBankExpenseCandidates included.
   */
  public fun updateExpenseNotes(
    notes: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1925897338, """
    |UPDATE expense SET notes = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
          bindString(0, notes)
          bindString(1, expenseAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(-1925897338) { emit ->
      emit("expense")
    }
    return result
  }

  /**
   * Sets the recognised merchant, date, gross amount and payment text of a receipt; status and the
   * net and VAT guesses are not touched.
   */
  public fun updateReceiptRecognition(
    merchant_guess: String?,
    date_guess: LocalDate?,
    gross_guess: Money?,
    payment_info: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Each column is set to the bound value as is, so a null argument clears the stored guess and
    // does not keep the old one.
    val result = driver.execute(1256085212, """
    |UPDATE receipt SET merchant_guess = ?, date_guess = ?, gross_guess = ?, payment_info = ?, updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 6) {
          bindString(0, merchant_guess)
          bindString(1, date_guess?.let { receiptAdapter.date_guessAdapter.encode(it) })
          // A null gross_guess binds NULL, which takes the receipt out of
          // selectUnbookedReceiptCandidates until a gross amount is set again.
          bindLong(2, gross_guess?.let { receiptAdapter.gross_guessAdapter.encode(it) })
          bindString(3, payment_info)
          bindString(4, receiptAdapter.updated_atAdapter.encode(updated_at))
          bindString(5, id)
        }
    notifyQueries(1256085212) { emit ->
      emit("receipt")
    }
    return result
  }

  /**
   * Holds the id that execute binds. Re-executing after a bank_account notification repeats the
   * same lookup, and the mapper from the public overload turns each cursor row into T.
   */
  private inner class SelectBankAccountByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener with the driver under the table name. A write that emits bank_account
     * through notifyQueries reaches it, and the Query's results are then re-read.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", listener = listener)
    }

    /**
     * The last argument, 1, is the number of bound parameters and matches the single bindString.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1060586541, """
    |SELECT id, company_id, name, bank_name, iban, bic, currency, opening_balance_cents, opening_balance_date, ledger_account_id, active, created_at FROM bank_account WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "banking.sq:selectBankAccountById"
  }

  /**
   * Keeps the company id for execute. It listens to bank_account only, which is the single table
   * its SQL reads.
   */
  private inner class SelectBankAccountsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", listener = listener)
    }

    /**
     * ORDER BY created_at, id gives a stable order when two accounts share a creation time.
     * created_at is compared as the adapter's encoded text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(626472980, """
    |SELECT id, company_id, name, bank_name, iban, bic, currency, opening_balance_cents, opening_balance_date, ledger_account_id, active, created_at FROM bank_account
    |WHERE company_id = ? AND active = 1
    |ORDER BY created_at, id
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectBankAccountsByCompany"
  }

  /**
   * Same listener set as the active-only query. The only difference between the two is the SQL's
   * filter and sort.
   */
  private inner class SelectAllBankAccountsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", listener = listener)
    }

    /**
     * active DESC puts rows stored as 1 before rows stored as 0. Inside each group, created_at and
     * then id decide the order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2136231213, """
    |SELECT id, company_id, name, bank_name, iban, bic, currency, opening_balance_cents, opening_balance_date, ledger_account_id, active, created_at FROM bank_account
    |WHERE company_id = ?
    |ORDER BY active DESC, created_at, id
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectAllBankAccountsByCompany"
  }

  /**
   * Holds the company and the nullable IBAN. Both are bound on each execution; a null IBAN makes
   * the equality false for every row.
   */
  private inner class SelectBankAccountByIbanQuery<out T : Any>(
    public val company_id: String,
    public val iban: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", listener = listener)
    }

    /**
     * Two parameters, bound in the order of the WHERE clause: company at index 0 and IBAN at index
     * 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1316415554, """
    |SELECT id, company_id, name, bank_name, iban, bic, currency, opening_balance_cents, opening_balance_date, ledger_account_id, active, created_at FROM bank_account WHERE company_id = ? AND iban = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, iban)
    }

    override fun toString(): String = "banking.sq:selectBankAccountByIban"
  }

  /**
   * Listens to bank_account because both the ledger link and the company filter live on that
   * table.
   */
  private inner class CountBankAccountsByLedgerQuery<out T : Any>(
    public val company_id: String,
    public val ledger_account_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", listener = listener)
    }

    /**
     * COUNT(*) always yields exactly one row, 0 when nothing matches, so the mapper's !! cannot
     * fail. A null ledger_account_id gives 0, since = NULL is never true.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1253660509, """
    |SELECT COUNT(*) FROM bank_account WHERE company_id = ? AND ledger_account_id = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, ledger_account_id)
    }

    override fun toString(): String = "banking.sq:countBankAccountsByLedger"
  }

  /**
   * Keeps the company id; the account list and the transaction sums are read from two tables.
   */
  private inner class SelectBankBalancesByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to bank_transaction as well, because inserting, deleting or re-statusing a
     * transaction changes the balance, tx_count or open_count.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("bank_account", "bank_transaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", "bank_transaction", listener = listener)
    }

    /**
     * The LEFT JOIN keeps accounts without transactions. COUNT(bt.id) counts only non-null ids and
     * gives 0, and SUM over no rows is NULL, which COALESCE turns into 0. Example: opening 50000,
     * transactions of +12000 and -3000, one of them UNMATCHED, gives balance 59000, tx_count 2 and
     * open_count 1. The CASTs make the sums integers for getLong.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-304787965, """
    |SELECT ba.id AS bank_account_id,
    |    CAST(ba.opening_balance_cents + COALESCE(SUM(bt.amount_cents), 0) AS INTEGER) AS balance_cents,
    |    COUNT(bt.id) AS tx_count,
    |    CAST(COALESCE(SUM(CASE WHEN bt.status IN ('UNMATCHED', 'PARTIALLY_MATCHED') THEN 1 ELSE 0 END), 0) AS INTEGER) AS open_count
    |FROM bank_account ba LEFT JOIN bank_transaction bt ON bt.bank_account_id = ba.id
    |WHERE ba.company_id = ?
    |GROUP BY ba.id
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectBankBalancesByCompany"
  }

  /**
   * Holds the transaction id for execute and listens to bank_transaction only.
   */
  private inner class SelectBankTransactionByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", listener = listener)
    }

    /**
     * One parameter, the id. A missing id gives no row, so the mapper is never called.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1227688452, """
    |SELECT id, bank_account_id, bank_import_id, booking_date, value_date, amount_cents, currency, counterparty_name, counterparty_iban, reference, end_to_end_reference, external_transaction_id, fingerprint, status, created_at FROM bank_transaction WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "banking.sq:selectBankTransactionById"
  }

  /**
   * Holds every filter and cursor value. A re-run after a notification repeats the same page from
   * the same cursor and does not move on to the next one.
   */
  private inner class SelectBankTransactionsPageQuery<out T : Any>(
    public val companyId: String,
    public val accountId: String?,
    public val status: String?,
    public val openOnly: Long,
    public val openOrSince: LocalDate?,
    public val fromDate: LocalDate?,
    public val toDate: LocalDate?,
    public val minCents: Long?,
    public val maxCents: Long?,
    public val text: String?,
    public val cursorDate: LocalDate,
    public val cursorDate2: LocalDate?,
    public val cursorId: String,
    public val lim: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * bank_account is listened to because the company filter reads it through a subquery. Moving
     * an account to another company would change the page.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", "bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", "bank_account", listener = listener)
    }

    /**
     * Each nullable filter is bound twice: the first copy feeds "? IS NULL", so a null value
     * switches the filter off. openOnly 1 keeps only open transactions. openOrSince keeps open
     * transactions and those booked on or after it. The amount bounds compare the absolute amount
     * in cents, and text is searched in the counterparty name, the reference and the counterparty
     * IBAN.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-552309296, """
    |SELECT bt.id, bt.bank_account_id, bt.bank_import_id, bt.booking_date, bt.value_date, bt.amount_cents, bt.currency, bt.counterparty_name, bt.counterparty_iban, bt.reference, bt.end_to_end_reference, bt.external_transaction_id, bt.fingerprint, bt.status, bt.created_at
    |FROM bank_transaction bt
    |WHERE bt.bank_account_id IN (SELECT ba.id FROM bank_account ba WHERE ba.company_id = ?)
    |AND (? IS NULL OR bt.bank_account_id = ?)
    |AND (? IS NULL OR bt.status = ?)
    |AND (? = 0 OR bt.status IN ('UNMATCHED', 'PARTIALLY_MATCHED'))
    |AND (? IS NULL OR bt.status IN ('UNMATCHED', 'PARTIALLY_MATCHED') OR bt.booking_date >= ?)
    |AND (? IS NULL OR bt.booking_date >= ?)
    |AND (? IS NULL OR bt.booking_date <= ?)
    |AND (? IS NULL OR ABS(bt.amount_cents) >= ?)
    |AND (? IS NULL OR ABS(bt.amount_cents) <= ?)
    |AND (? IS NULL OR bt.counterparty_name LIKE '%' || ? || '%' OR bt.reference LIKE '%' || ? || '%' OR bt.counterparty_iban LIKE '%' || ? || '%')
    |AND (bt.booking_date < ? OR (bt.booking_date = ? AND bt.id < ?))
    |ORDER BY bt.booking_date DESC, bt.id DESC
    |LIMIT ?
    """.trimMargin(), mapper, 24) {
      // The binds follow the placeholders in order: 0 company, 1 and 2 account, 3 and 4 status, 5
      // openOnly, 6 and 7 openOrSince, 8 and 9 fromDate, 10 and 11 toDate, 12 and 13 minCents, 14
      // and 15 maxCents, 16 to 19 text, 20 to 22 cursor, 23 limit. That makes 24 in all.
      bindString(0, companyId)
      bindString(1, accountId)
      bindString(2, accountId)
      bindString(3, status)
      bindString(4, status)
      // openOnly is compared with 0 only, so any value other than 0 switches on the open-only
      // filter.
      bindLong(5, openOnly)
      // Dates are bound as the adapter's text, so booking_date >= ? is a string comparison. It
      // follows date order only while the encoding sorts chronologically.
      bindString(6, openOrSince?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(7, openOrSince?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(8, fromDate?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(9, fromDate?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(10, toDate?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(11, toDate?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      // The bounds compare absolute amounts. With minCents 1000 and maxCents 5000, amounts of
      // -2500 and 4000 pass, while -6000 and 500 do not.
      bindLong(12, minCents)
      bindLong(13, minCents)
      bindLong(14, maxCents)
      bindLong(15, maxCents)
      // text is bound four times: once for the null check and once for each searched column.
      // SQLite's LIKE by default ignores case only for ASCII letters.
      bindString(16, text)
      bindString(17, text)
      bindString(18, text)
      bindString(19, text)
      // Example: a page that ends with a row booked on day D with id k. Passing D as cursorDate
      // and cursorDate2 and k as cursorId makes the next page start with rows on D whose id is
      // below k, then rows before D. Under the booking_date DESC, id DESC order, no row is skipped
      // or shown twice.
      bindString(20, bank_transactionAdapter.booking_dateAdapter.encode(cursorDate))
      bindString(21, cursorDate2?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(22, cursorId)
      // The page holds at most lim rows. Fewer rows than lim mean the filters have nothing left
      // past the cursor.
      bindLong(23, lim)
    }

    override fun toString(): String = "banking.sq:selectBankTransactionsPage"
  }

  /**
   * Holds the same ten filter values as the page query, without the cursor or limit.
   */
  private inner class CountBankTransactionsFilteredQuery<out T : Any>(
    public val companyId: String,
    public val accountId: String?,
    public val status: String?,
    public val openOnly: Long,
    public val openOrSince: LocalDate?,
    public val fromDate: LocalDate?,
    public val toDate: LocalDate?,
    public val minCents: Long?,
    public val maxCents: Long?,
    public val text: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Uses the same listener set as the page query, so a live count and a live page re-run on the
     * same notifications.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", "bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", "bank_account", listener = listener)
    }

    /**
     * Each nullable filter is bound twice: the first copy feeds "? IS NULL", so a null value
     * switches the filter off. openOnly 1 keeps only open transactions. openOrSince keeps open
     * transactions and those booked on or after it. The amount bounds compare the absolute amount
     * in cents, and text is searched in the counterparty name, the reference and the counterparty
     * IBAN.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1196237763, """
    |SELECT COUNT(*)
    |FROM bank_transaction bt
    |WHERE bt.bank_account_id IN (SELECT ba.id FROM bank_account ba WHERE ba.company_id = ?)
    |AND (? IS NULL OR bt.bank_account_id = ?)
    |AND (? IS NULL OR bt.status = ?)
    |AND (? = 0 OR bt.status IN ('UNMATCHED', 'PARTIALLY_MATCHED'))
    |AND (? IS NULL OR bt.status IN ('UNMATCHED', 'PARTIALLY_MATCHED') OR bt.booking_date >= ?)
    |AND (? IS NULL OR bt.booking_date >= ?)
    |AND (? IS NULL OR bt.booking_date <= ?)
    |AND (? IS NULL OR ABS(bt.amount_cents) >= ?)
    |AND (? IS NULL OR ABS(bt.amount_cents) <= ?)
    |AND (? IS NULL OR bt.counterparty_name LIKE '%' || ? || '%' OR bt.reference LIKE '%' || ? || '%' OR bt.counterparty_iban LIKE '%' || ? || '%')
    """.trimMargin(), mapper, 20) {
      // Indexes 0 to 19 are bound exactly as in the page query. Only the cursor and limit
      // placeholders of the page query are absent here, giving 20 parameters.
      bindString(0, companyId)
      bindString(1, accountId)
      bindString(2, accountId)
      bindString(3, status)
      bindString(4, status)
      bindLong(5, openOnly)
      bindString(6, openOrSince?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(7, openOrSince?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(8, fromDate?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(9, fromDate?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(10, toDate?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindString(11, toDate?.let { bank_transactionAdapter.booking_dateAdapter.encode(it) })
      bindLong(12, minCents)
      bindLong(13, minCents)
      bindLong(14, maxCents)
      bindLong(15, maxCents)
      bindString(16, text)
      bindString(17, text)
      bindString(18, text)
      bindString(19, text)
    }

    override fun toString(): String = "banking.sq:countBankTransactionsFiltered"
  }

  /**
   * Holds the company id. It listens to both tables, because the company is found through the join
   * with bank_account.
   */
  private inner class CountOpenBankTransactionsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", "bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", "bank_account", listener = listener)
    }

    /**
     * Uses an inner join, so a transaction whose account row cannot be joined is not counted. The
     * status list is the same one the page and balance queries use.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-973166000, """
    |SELECT COUNT(*) FROM bank_transaction bt JOIN bank_account ba ON ba.id = bt.bank_account_id
    |WHERE ba.company_id = ? AND bt.status IN ('UNMATCHED', 'PARTIALLY_MATCHED')
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:countOpenBankTransactionsByCompany"
  }

  /**
   * Holds the account and the date collection. The collection is iterated on each execution, so it
   * should not change between runs of a live query.
   */
  private inner class SelectBankTransactionKeysOnDatesQuery<out T : Any>(
    public val bank_account_id: String,
    public val booking_date: Collection<LocalDate>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", listener = listener)
    }

    /**
     * The placeholder list grows with booking_date, so the SQL text changes from call to call and
     * no statement identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments, inherited from the TransacterImpl base, builds one placeholder per date.
      // For three dates the IN list has three ?, and four values are bound: the account at index 0
      // and the dates at 1 to 3.
      val booking_dateIndexes = createArguments(count = booking_date.size)
      return driver.executeQuery(null, """
      |SELECT id, booking_date, amount_cents, fingerprint FROM bank_transaction
      |WHERE bank_account_id = ? AND booking_date IN $booking_dateIndexes
      """.trimMargin(), mapper, 1 + booking_date.size) {
        // parameterIndex is advanced after each bind, so the dates follow the account id in the
        // collection's iteration order.
        var parameterIndex = 0
        bindString(parameterIndex++, bank_account_id)
        for (booking_date_ in booking_date) {
          bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(booking_date_))
        }
      }
    }

    override fun toString(): String = "banking.sq:selectBankTransactionKeysOnDates"
  }

  /**
   * Holds the account and the fingerprints. A fingerprint listed twice in the collection is bound
   * twice, but each stored row is returned once.
   */
  private inner class SelectExistingFingerprintsQuery<out T : Any>(
    public val bank_account_id: String,
    public val fingerprint: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", listener = listener)
    }

    /**
     * The placeholder list grows with fingerprint, so no statement identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per fingerprint, plus one for the account. For two fingerprints, four
      // placeholders would be wrong; the count passed is 1 + size, so 3.
      val fingerprintIndexes = createArguments(count = fingerprint.size)
      return driver.executeQuery(null, """
      |SELECT fingerprint FROM bank_transaction
      |WHERE bank_account_id = ? AND fingerprint IN $fingerprintIndexes
      """.trimMargin(), mapper, 1 + fingerprint.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, bank_account_id)
        for (fingerprint_ in fingerprint) {
          bindString(parameterIndex++, fingerprint_)
        }
      }
    }

    override fun toString(): String = "banking.sq:selectExistingFingerprints"
  }

  /**
   * Holds the import id and listens to bank_import only, which is the single table its SQL reads.
   */
  private inner class SelectBankImportByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_import", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_import", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-15609245, """
    |SELECT id, bank_account_id, source_format, file_name, imported_at, template_id, row_count, imported_count, duplicate_count, status, document_id, undone_at, first_booking_date, last_booking_date FROM bank_import WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "banking.sq:selectBankImportById"
  }

  /**
   * Keeps the company id. The company filter and the account name both come from bank_account.
   */
  private inner class SelectBankImportsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * bank_account is listened to because renaming an account changes account_name in the history.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("bank_import", "bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_import", "bank_account", listener = listener)
    }

    /**
     * imported_at is compared as encoded text. id DESC breaks ties between imports stamped with
     * the same time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1400447652, """
    |SELECT bi.id, bi.bank_account_id, bi.source_format, bi.file_name, bi.imported_at, bi.template_id, bi.row_count, bi.imported_count, bi.duplicate_count, bi.status, bi.document_id, bi.undone_at, bi.first_booking_date, bi.last_booking_date, ba.name AS account_name
    |FROM bank_import bi JOIN bank_account ba ON ba.id = bi.bank_account_id
    |WHERE ba.company_id = ?
    |ORDER BY bi.imported_at DESC, bi.id DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectBankImportsByCompany"
  }

  /**
   * Holds the import id. A null id gives a count of 0, which would read as an import that can be
   * undone.
   */
  private inner class CountBookedAllocationsOfImportQuery<out T : Any>(
    public val bank_import_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to all three tables the count reads. Adding or reversing an allocation, recording a
     * payment and deleting transactions can each change whether the import can be undone.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("bank_transaction", "reconciliation_allocation", "payment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_transaction", "reconciliation_allocation", "payment", listener = listener)
    }

    /**
     * The first EXISTS ignores reversed allocations, while the second counts any payment row. Each
     * transaction counts once however many rows match. Example: five transactions, one with an
     * active allocation and one with only a reversed allocation plus a payment, give 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-585335508, """
    |SELECT COUNT(*) FROM bank_transaction bt
    |WHERE bt.bank_import_id = ?
    |AND (EXISTS (SELECT 1 FROM reconciliation_allocation ra WHERE ra.bank_transaction_id = bt.id AND ra.reversed_at IS NULL)
    |  OR EXISTS (SELECT 1 FROM payment p WHERE p.bank_transaction_id = bt.id))
    """.trimMargin(), mapper, 1) {
      bindString(0, bank_import_id)
    }

    override fun toString(): String = "banking.sq:countBookedAllocationsOfImport"
  }

  /**
   * Holds the company id and listens to bank_import_template only.
   */
  private inner class SelectBankImportTemplatesByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_import_template", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_import_template", listener = listener)
    }

    /**
     * ORDER BY name alone. Names cannot tie within one company, so the order is fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1912759874, """
    |SELECT id, company_id, bank_account_id, name, source_format, column_mapping_json, delimiter, encoding, date_format, dialect_json, header_signature, created_at FROM bank_import_template WHERE company_id = ? ORDER BY name
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectBankImportTemplatesByCompany"
  }

  /**
   * Holds the company and the nullable signature. Both are bound on every execution.
   */
  private inner class SelectBankImportTemplatesBySignatureQuery<out T : Any>(
    public val company_id: String,
    public val header_signature: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_import_template", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_import_template", listener = listener)
    }

    /**
     * Newest first by the encoded created_at text, then by ascending id when two templates were
     * saved at the same time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1724798535, """
    |SELECT id, company_id, bank_account_id, name, source_format, column_mapping_json, delimiter, encoding, date_format, dialect_json, header_signature, created_at FROM bank_import_template
    |WHERE company_id = ? AND header_signature = ?
    |ORDER BY created_at DESC, id
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, header_signature)
    }

    override fun toString(): String = "banking.sq:selectBankImportTemplatesBySignature"
  }

  /**
   * Re-runs on any bank_import_template notification. A live lookup therefore sees a template that
   * was just saved or overwritten under this name.
   */
  private inner class SelectBankImportTemplateByNameQuery<out T : Any>(
    public val company_id: String,
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bank_import_template", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_import_template", listener = listener)
    }

    /**
     * Two parameters, bound in the order of the WHERE clause: company first, then name.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1093214701, """
    |SELECT id, company_id, bank_account_id, name, source_format, column_mapping_json, delimiter, encoding, date_format, dialect_json, header_signature, created_at FROM bank_import_template WHERE company_id = ? AND name = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, name)
    }

    override fun toString(): String = "banking.sq:selectBankImportTemplateByName"
  }

  /**
   * Holds the transaction id. It listens only to reconciliation_allocation, so a change to the
   * transaction itself does not re-run it.
   */
  private inner class SelectAllocationsByTransactionQuery<out T : Any>(
    public val bank_transaction_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reconciliation_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reconciliation_allocation", listener = listener)
    }

    /**
     * Has no reversed_at condition, so reversed and active allocations come back together, oldest
     * first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(529736484, """
    |SELECT id, bank_transaction_id, target_type, target_id, amount_cents, journal_entry_id, link_only, reversed_at, reversal_entry_id, note, created_at FROM reconciliation_allocation
    |WHERE bank_transaction_id = ?
    |ORDER BY created_at, id
    """.trimMargin(), mapper, 1) {
      bindString(0, bank_transaction_id)
    }

    override fun toString(): String = "banking.sq:selectAllocationsByTransaction"
  }

  /**
   * Same holder and listener as the unfiltered allocation query. Only the SQL differs.
   */
  private inner class SelectActiveAllocationsByTransactionQuery<out T : Any>(
    public val bank_transaction_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reconciliation_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reconciliation_allocation", listener = listener)
    }

    /**
     * reversed_at IS NULL keeps active allocations only. A row marked by markAllocationReversed
     * disappears on the next run.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2072944566, """
    |SELECT id, bank_transaction_id, target_type, target_id, amount_cents, journal_entry_id, link_only, reversed_at, reversal_entry_id, note, created_at FROM reconciliation_allocation
    |WHERE bank_transaction_id = ? AND reversed_at IS NULL
    |ORDER BY created_at, id
    """.trimMargin(), mapper, 1) {
      bindString(0, bank_transaction_id)
    }

    override fun toString(): String = "banking.sq:selectActiveAllocationsByTransaction"
  }

  /**
   * Holds the transaction id and listens to reconciliation_allocation, the single table its SQL
   * reads.
   */
  private inner class SelectAllocationsSumByTransactionQuery<out T : Any>(
    public val bank_transaction_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reconciliation_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reconciliation_allocation", listener = listener)
    }

    /**
     * SUM over no rows is NULL; COALESCE turns it into 0, and CAST makes it an integer for
     * getLong. Example: active allocations of 3000 and 2000 and a reversed one of 1000 give 5000.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(629076799, """
    |SELECT CAST(COALESCE(SUM(amount_cents), 0) AS INTEGER) FROM reconciliation_allocation
    |WHERE bank_transaction_id = ? AND reversed_at IS NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, bank_transaction_id)
    }

    override fun toString(): String = "banking.sq:selectAllocationsSumByTransaction"
  }

  /**
   * Holds the company and the counterparty name, which are bound in that order.
   */
  private inner class SelectAllocationHistoryByCounterpartyQuery<out T : Any>(
    public val company_id: String,
    public val counterparty_name: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * bank_account is listened to because the company is found through the account of each
     * transaction.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("reconciliation_allocation", "bank_transaction", "bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reconciliation_allocation", "bank_transaction", "bank_account", listener = listener)
    }

    /**
     * Counts allocations, not transactions. A transaction split into two INCOMING_INVOICE
     * allocations adds 2 to that target type.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(864066853, """
    |SELECT ra.target_type, COUNT(*) AS cnt
    |FROM reconciliation_allocation ra
    |JOIN bank_transaction bt ON bt.id = ra.bank_transaction_id
    |JOIN bank_account ba ON ba.id = bt.bank_account_id
    |WHERE ba.company_id = ? AND bt.counterparty_name = ? AND ra.reversed_at IS NULL
    |GROUP BY ra.target_type
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, counterparty_name)
    }

    override fun toString(): String = "banking.sq:selectAllocationHistoryByCounterparty"
  }

  /**
   * Holds the company id, which execute binds once for each branch of the UNION.
   */
  private inner class SelectKnownCustomerIbansQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to sales_document, because the first branch takes the customer and the company
     * filter from it. The customer table itself is not read.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("reconciliation_allocation", "bank_transaction", "sales_document", "bank_account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reconciliation_allocation", "bank_transaction", "sales_document", "bank_account", listener = listener)
    }

    /**
     * company_id is bound twice because each branch filters on its own: the first through the
     * sales document, the second through the transaction's bank account. Null and empty IBANs are
     * dropped in both branches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1396502620, """
    |SELECT sd.customer_id AS party_id, bt.counterparty_iban AS iban
    |FROM reconciliation_allocation ra
    |JOIN bank_transaction bt ON bt.id = ra.bank_transaction_id
    |JOIN sales_document sd ON sd.id = ra.target_id
    |WHERE ra.target_type = 'SALES_DOCUMENT' AND ra.reversed_at IS NULL AND sd.company_id = ?
    |  AND sd.customer_id IS NOT NULL AND bt.counterparty_iban IS NOT NULL AND bt.counterparty_iban != ''
    |UNION
    |SELECT ra.target_id, bt.counterparty_iban
    |FROM reconciliation_allocation ra
    |JOIN bank_transaction bt ON bt.id = ra.bank_transaction_id
    |JOIN bank_account ba ON ba.id = bt.bank_account_id
    |WHERE ra.target_type = 'CUSTOMER_CREDIT' AND ra.reversed_at IS NULL AND ba.company_id = ?
    |  AND ra.target_id IS NOT NULL AND bt.counterparty_iban IS NOT NULL AND bt.counterparty_iban != ''
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, company_id)
    }

    override fun toString(): String = "banking.sq:selectKnownCustomerIbans"
  }

  /**
   * Holds the company id, which execute binds once for each branch of the UNION.
   */
  private inner class SelectKnownSupplierIbansQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * No bank_account listener: the company filter comes from supplier and incoming_invoice, not
     * from the account.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", "reconciliation_allocation", "bank_transaction", "incoming_invoice", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", "reconciliation_allocation", "bank_transaction", "incoming_invoice", listener = listener)
    }

    /**
     * The first branch takes the IBAN stored on the supplier. The second takes the IBANs of
     * transactions with an active INCOMING_INVOICE allocation. Null and empty values are dropped
     * in both branches before UNION merges them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1330084654, """
    |SELECT s.id AS party_id, s.iban AS iban
    |FROM supplier s
    |WHERE s.company_id = ? AND s.iban IS NOT NULL AND s.iban != ''
    |UNION
    |SELECT ii.supplier_id, bt.counterparty_iban
    |FROM reconciliation_allocation ra
    |JOIN bank_transaction bt ON bt.id = ra.bank_transaction_id
    |JOIN incoming_invoice ii ON ii.id = ra.target_id
    |WHERE ra.target_type = 'INCOMING_INVOICE' AND ra.reversed_at IS NULL AND ii.company_id = ?
    |  AND ii.supplier_id IS NOT NULL AND bt.counterparty_iban IS NOT NULL AND bt.counterparty_iban != ''
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindString(1, company_id)
    }

    override fun toString(): String = "banking.sq:selectKnownSupplierIbans"
  }

  /**
   * Holds the company id. It listens to the three tables the SQL reads: open_item, sales_document
   * and customer.
   */
  private inner class SelectOpenReceivableCandidatesQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // customer is listened to because editing a customer's name or number changes the candidate
      // rows.
      driver.addListener("open_item", "sales_document", "customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("open_item", "sales_document", "customer", listener = listener)
    }

    /**
     * Name example: company_name '' with first name 'A' and last name NULL gives 'A', because
     * NULLIF turns the empty company name into NULL and TRIM drops the extra space. With no
     * customer row, both parts are empty and the result is ''. A NULL sd.number sorts first within
     * a date in SQLite's ascending order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-388532762, """
    |SELECT o.id AS open_item_id, o.sales_document_id, sd.number, sd.issue_date, o.due_date,
    |    o.original_amount, o.paid_amount, o.party_id AS customer_id,
    |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name,
    |    c.customer_number
    |FROM open_item o
    |JOIN sales_document sd ON sd.id = o.sales_document_id
    |LEFT JOIN customer c ON c.id = o.party_id
    |WHERE o.company_id = ? AND o.party_type = 'CUSTOMER'
    |  AND o.status IN ('OPEN', 'PARTIALLY_PAID', 'OVERDUE') AND o.original_amount > 0
    |ORDER BY COALESCE(o.due_date, sd.issue_date), sd.number
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectOpenReceivableCandidates"
  }

  /**
   * Same holder and listeners as the receivable query.
   */
  private inner class SelectOpenCreditNoteCandidatesQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("open_item", "sales_document", "customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("open_item", "sales_document", "customer", listener = listener)
    }

    /**
     * Differs from the receivable SQL only in original_amount < 0. The two lists never share a
     * row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-477857899, """
    |SELECT o.id AS open_item_id, o.sales_document_id, sd.number, sd.issue_date, o.due_date,
    |    o.original_amount, o.paid_amount, o.party_id AS customer_id,
    |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name,
    |    c.customer_number
    |FROM open_item o
    |JOIN sales_document sd ON sd.id = o.sales_document_id
    |LEFT JOIN customer c ON c.id = o.party_id
    |WHERE o.company_id = ? AND o.party_type = 'CUSTOMER'
    |  AND o.status IN ('OPEN', 'PARTIALLY_PAID', 'OVERDUE') AND o.original_amount < 0
    |ORDER BY COALESCE(o.due_date, sd.issue_date), sd.number
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectOpenCreditNoteCandidates"
  }

  /**
   * Holds the company id and listens to open_item, incoming_invoice and supplier.
   */
  private inner class SelectOpenPayableCandidatesQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("open_item", "incoming_invoice", "supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("open_item", "incoming_invoice", "supplier", listener = listener)
    }

    /**
     * Has no sign condition on original_amount, so supplier items of either sign are returned. The
     * inner join drops open items without an incoming invoice.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1105652264, """
    |SELECT o.id AS open_item_id, o.incoming_invoice_id, ii.invoice_number, ii.invoice_date, o.due_date,
    |    o.original_amount, o.paid_amount, ii.supplier_id, s.name AS supplier_name, s.iban AS supplier_iban
    |FROM open_item o
    |JOIN incoming_invoice ii ON ii.id = o.incoming_invoice_id
    |LEFT JOIN supplier s ON s.id = ii.supplier_id
    |WHERE o.company_id = ? AND o.party_type = 'SUPPLIER'
    |  AND o.status IN ('OPEN', 'PARTIALLY_PAID', 'OVERDUE')
    |ORDER BY COALESCE(o.due_date, ii.invoice_date), ii.invoice_number
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectOpenPayableCandidates"
  }

  /**
   * Holds the company and the gross amount. The amount is encoded with the incoming_invoice
   * adapter on each execution.
   */
  private inner class SelectPaidIncomingInvoiceCandidatesQuery<out T : Any>(
    public val company_id: String,
    public val gross: Money,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * reconciliation_allocation is listened to because adding or reversing an allocation hides or
     * shows an invoice.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("incoming_invoice", "supplier", "reconciliation_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("incoming_invoice", "supplier", "reconciliation_allocation", listener = listener)
    }

    /**
     * Any active allocation to the invoice hides it, and after reversal it is offered again,
     * link-only or not. Newest invoice date comes first, then id ascending.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(989952379, """
    |SELECT ii.id AS incoming_invoice_id, ii.invoice_number, ii.invoice_date, ii.gross,
    |    ii.supplier_id, s.name AS supplier_name, s.iban AS supplier_iban
    |FROM incoming_invoice ii
    |LEFT JOIN supplier s ON s.id = ii.supplier_id
    |WHERE ii.company_id = ? AND ii.payment_status = 'PAID' AND ii.gross = ?
    |  AND NOT EXISTS (SELECT 1 FROM reconciliation_allocation ra
    |    WHERE ra.target_type = 'INCOMING_INVOICE' AND ra.target_id = ii.id AND ra.reversed_at IS NULL)
    |ORDER BY ii.invoice_date DESC, ii.id
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindLong(1, incoming_invoiceAdapter.grossAdapter.encode(gross))
    }

    override fun toString(): String = "banking.sq:selectPaidIncomingInvoiceCandidates"
  }

  /**
   * Holds the company and the gross amount, which execute encodes with the expense adapter.
   */
  private inner class SelectUnlinkedBankExpenseCandidatesQuery<out T : Any>(
    public val company_id: String,
    public val gross: Money,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to expense and reconciliation_allocation, the two tables its SQL reads.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("expense", "reconciliation_allocation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense", "reconciliation_allocation", listener = listener)
    }

    /**
     * Only the payment method BANK qualifies. An expense with several allocations stays hidden
     * while any one of them is active or has link_only 0. Example: one reversed link-only
     * allocation and nothing else leaves the expense listed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1734912042, """
    |SELECT e.id AS expense_id, e.date, e.merchant, e.description, e.gross, e.journal_entry_id
    |FROM expense e
    |WHERE e.company_id = ? AND e.payment_method = 'BANK' AND e.gross = ?
    |  AND NOT EXISTS (SELECT 1 FROM reconciliation_allocation ra
    |    WHERE ra.target_type = 'EXPENSE' AND ra.target_id = e.id AND (ra.reversed_at IS NULL OR ra.link_only = 0))
    |ORDER BY e.date DESC, e.id
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindLong(1, expenseAdapter.grossAdapter.encode(gross))
    }

    override fun toString(): String = "banking.sq:selectUnlinkedBankExpenseCandidates"
  }

  /**
   * Holds the company and the amount, which execute encodes with the payment_allocation adapter.
   */
  private inner class SelectManuallyPaidSalesCandidatesQuery<out T : Any>(
    public val company_id: String,
    public val amount_cents: Money,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to payment_allocation, so linking or unlinking a payment re-runs the candidate list.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("payment_allocation", "sales_document", "customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("payment_allocation", "sales_document", "customer", listener = listener)
    }

    /**
     * Only MANUAL allocations without a transaction qualify. After
     * linkPaymentAllocationToBankTransaction the row is BANK with a transaction id and drops out,
     * and unlinkPaymentAllocationsOfBankTransaction brings it back.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(260884045, """
    |SELECT pa.id AS allocation_id, pa.sales_document_id, pa.amount_cents, pa.allocated_at,
    |    sd.number, sd.issue_date, sd.customer_id,
    |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name
    |FROM payment_allocation pa
    |JOIN sales_document sd ON sd.id = pa.sales_document_id
    |LEFT JOIN customer c ON c.id = sd.customer_id
    |WHERE sd.company_id = ? AND pa.payment_type = 'MANUAL' AND pa.bank_transaction_id IS NULL
    |  AND pa.amount_cents = ?
    |ORDER BY pa.allocated_at DESC, pa.id
    """.trimMargin(), mapper, 2) {
      bindString(0, company_id)
      bindLong(1, payment_allocationAdapter.amount_centsAdapter.encode(amount_cents))
    }

    override fun toString(): String = "banking.sq:selectManuallyPaidSalesCandidates"
  }

  /**
   * Holds the company id and listens to receipt only. A booking shows up here only when it writes
   * the receipt row's status or its resulting ids.
   */
  private inner class SelectUnbookedReceiptCandidatesQuery<out T : Any>(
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
     * A receipt leaves the list once its status is GEBUCHT or a resulting expense or incoming
     * invoice is set. Receipts without date_guess sort last under SQLite's DESC order, and
     * created_at DESC orders ties.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1138284393, """
    |SELECT r.id AS receipt_id, r.merchant_guess, r.date_guess, r.gross_guess, r.payment_info, r.status,
    |    r.document_id, r.suggested_account_id
    |FROM receipt r
    |WHERE r.company_id = ? AND r.status != 'GEBUCHT' AND r.gross_guess IS NOT NULL
    |  AND r.resulting_expense_id IS NULL AND r.resulting_incoming_invoice_id IS NULL
    |ORDER BY r.date_guess DESC, r.created_at DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "banking.sq:selectUnbookedReceiptCandidates"
  }
}
