/*
 * Wraps the SQLDelight driver with hand-written statements for the accounting tables. Each select
 * is an AccountingQuery holding its SQL, binder lambda, table list and row mapper; it runs when
 * the caller executes it and again after any write to one of its tables. Writes go through write,
 * which executes and then emits one table; only the two writes that need a variable statement or
 * two tables do this themselves. Shared SQL pieces live in the companion, and the bind helpers
 * fill their placeholders by position, so a fragment and its helper must change together. Money,
 * dates and instants cross into SQL through the adapters passed to the constructor.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Queries and writes for chart_of_accounts, account, tax_code, journal_entry, journal_entry_line
 * and open_item. Selects map rows to the row classes of this package through the supplied
 * adapters; every write calls notifyQueries with the tables it touches, so live queries on them
 * re-run (within a transaction only after commit). Postings (balances, ledger) count every entry
 * that is not a DRAFT. Journal lists run newest first, by booking_date and id; the keyset "after"
 * queries continue below the (booking_date, id) of the last row shown.
 */
public class AccountingQueries(
  driver: SqlDriver,
  private val accountAdapter: Account.Adapter,
  private val tax_codeAdapter: Tax_code.Adapter,
  private val journal_entryAdapter: Journal_entry.Adapter,
  private val journal_entry_lineAdapter: Journal_entry_line.Adapter,
  private val open_itemAdapter: Open_item.Adapter,
  private val sales_documentAdapter: Sales_document.Adapter,
) : TransacterImpl(driver) {
  // ---- accounts ----

  public fun selectAccountById(id: String): Query<Account> = AccountingQuery(-1561270473,
      arrayOf("account"), "selectAccountById",
      """SELECT $ACCOUNT_COLUMNS FROM account a WHERE a.id = ?""", 1, { bindString(0, id) },
      ::mapAccount)

  /**
   * The query has neither ORDER BY nor LIMIT. If several accounts of the company shared a number,
   * all of them would come back, in no set order.
   */
  public fun selectAccountByCompanyAndNumber(company_id: String, number: String): Query<Account> =
      AccountingQuery(1135370722, arrayOf("account"), "selectAccountByCompanyAndNumber",
      """SELECT $ACCOUNT_COLUMNS FROM account a WHERE a.company_id = ? AND a.number = ?""", 2, {
        bindString(0, company_id)
        bindString(1, number)
      }, ::mapAccount)

  /**
   * Active and inactive accounts alike, by number; callers filter on active themselves.
   */
  public fun selectAccountsByCompany(company_id: String): Query<Account> = AccountingQuery(
      -1987706035, arrayOf("account"), "selectAccountsByCompany",
      """SELECT $ACCOUNT_COLUMNS FROM account a WHERE a.company_id = ? ORDER BY a.number""", 1,
      { bindString(0, company_id) }, ::mapAccount)

  /**
   * Inactive accounts are included, as the SQL has no active filter. Because role is compared with
   * =, accounts whose role is NULL never match.
   */
  public fun selectAccountsByRole(company_id: String, role: String): Query<Account> =
      AccountingQuery(-1540862919, arrayOf("account"), "selectAccountsByRole",
      """SELECT $ACCOUNT_COLUMNS FROM account a WHERE a.company_id = ? AND a.role = ? ORDER BY a.number""",
      2, {
        bindString(0, company_id)
        bindString(1, role)
      }, ::mapAccount)

  /**
   * Every account of the company with balance_cents = debit minus credit over its postings and
   * the number of those postings. Lines of DRAFT entries count for neither.
   */
  public fun selectAccountBalancesByCompany(company_id: String): Query<SelectAccountBalancesByCompany> =
      AccountingQuery(-470165394, arrayOf("account", "journal_entry", "journal_entry_line"),
      "selectAccountBalancesByCompany",
      """
      |SELECT $ACCOUNT_COLUMNS,
      |  CAST(COALESCE(SUM(p.debit - p.credit), 0) AS INTEGER) AS balance_cents,
      |  COUNT(p.id) AS posting_count
      |FROM account a
      |LEFT JOIN (
      |  SELECT jel.id, jel.account_id, jel.debit, jel.credit FROM journal_entry_line jel
      |  JOIN journal_entry je ON je.id = jel.journal_entry_id WHERE je.status != 'DRAFT'
      |) p ON p.account_id = a.id
      |WHERE a.company_id = ?
      |GROUP BY a.id
      |ORDER BY a.number
      """.trimMargin(), 1, { bindString(0, company_id) }) { cursor ->
    val a = mapAccount(cursor)
    // Columns 0–12 come from mapAccount and the two aggregates sit at 13 and 14, so adding a
    // column to ACCOUNT_COLUMNS shifts them. Drafts are dropped inside the joined subquery rather
    // than in WHERE, so an account with no postings still appears. Its COUNT is 0 and its
    // COALESCEd balance is 0, which keeps both !! safe.
    SelectAccountBalancesByCompany(a.id, a.company_id, a.chart_of_accounts_id, a.number, a.name,
        a.account_class, a.account_type, a.euer_category, a.role, a.active, a.is_system,
        a.created_at, a.custom_label, cursor.getLong(13)!!, cursor.getLong(14)!!)
  }

  /**
   * Lines of one account ordered by booking_date, entry and position. The running balance is
   * summed over all earlier lines before LIMIT and OFFSET apply, so every page continues it.
   */
  public fun selectAccountLedgerPage(
    account_id: String,
    company_id: String,
    limit: Long,
    offset: Long,
  ): Query<SelectAccountLedgerPage> = AccountingQuery(1702431925,
      arrayOf("journal_entry", "journal_entry_line"), "selectAccountLedgerPage",
      """
      |SELECT jel.id, je.id, je.booking_date, je.reference, je.description, je.status, jel.debit, jel.credit,
      |  SUM(jel.debit - jel.credit) OVER (ORDER BY je.booking_date, je.id, jel.position ROWS UNBOUNDED PRECEDING)
      |FROM journal_entry_line jel
      |JOIN journal_entry je ON je.id = jel.journal_entry_id
      |WHERE jel.account_id = ? AND je.company_id = ? AND je.status != 'DRAFT'
      |ORDER BY je.booking_date, je.id, jel.position
      |LIMIT ? OFFSET ?
      """.trimMargin(), 4, {
        bindString(0, account_id)
        bindString(1, company_id)
        bindLong(2, limit)
        bindLong(3, offset)
      }) { cursor ->
    SelectAccountLedgerPage(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      journal_entry_lineAdapter.debitAdapter.decode(cursor.getLong(6)!!),
      journal_entry_lineAdapter.creditAdapter.decode(cursor.getLong(7)!!),
      cursor.getLong(8)!!
    )
  }

  /** Same filter as selectAccountLedgerPage, for paging. */
  public fun countAccountLedgerLines(company_id: String, account_id: String): Query<Long> =
      AccountingQuery(-1247961146, arrayOf("journal_entry", "journal_entry_line"),
      "countAccountLedgerLines",
      """
      |SELECT COUNT(*) FROM journal_entry_line jel
      |JOIN journal_entry je ON je.id = jel.journal_entry_id
      |WHERE je.company_id = ? AND jel.account_id = ? AND je.status != 'DRAFT'
      """.trimMargin(), 2, {
        // Unlike selectAccountLedgerPage, this takes company first and account second, in the
        // order of its own WHERE clause. Keep the argument order straight when pairing the two.
        bindString(0, company_id)
        bindString(1, account_id)
      }) { cursor -> cursor.getLong(0)!! }

  /** Debit minus credit of the account's postings, in cents. */
  public fun selectAccountLedgerBalanceCents(company_id: String, account_id: String): Query<Long> =
      AccountingQuery(-659914183, arrayOf("journal_entry", "journal_entry_line"),
      "selectAccountLedgerBalanceCents",
      """
      |SELECT CAST(COALESCE(SUM(jel.debit - jel.credit), 0) AS INTEGER) FROM journal_entry_line jel
      |JOIN journal_entry je ON je.id = jel.journal_entry_id
      |WHERE je.company_id = ? AND jel.account_id = ? AND je.status != 'DRAFT'
      """.trimMargin(), 2, {
        // Company, then account. COALESCE and the cast turn an account without postings into 0
        // rather than NULL, so the !! in the mapper holds.
        bindString(0, company_id)
        bindString(1, account_id)
      }) { cursor -> cursor.getLong(0)!! }

  /**
   * Every line that names the account, as account or counter account, DRAFT entries included.
   */
  public fun countJournalLinesForAccount(account_id: String): Query<Long> = AccountingQuery(
      1394627750, arrayOf("journal_entry_line"), "countJournalLinesForAccount",
      """SELECT COUNT(*) FROM journal_entry_line WHERE account_id = ? OR counter_account_id = ?""",
      2, {
        // The same id fills both placeholders, one for account_id and one for counter_account_id.
        // A line naming the account in both columns is one row and counts once.
        bindString(0, account_id)
        bindString(1, account_id)
      }) { cursor -> cursor.getLong(0)!! }

  /**
   * custom_label is not among the inserted columns, so a new account starts without one until
   * updateAccountCustomLabel sets it. account_class, euer_category and role may be null.
   * created_at is stored in the account adapter's encoding, the same form mapAccount decodes at
   * index 11.
   */
  public fun insertAccount(
    id: String,
    company_id: String,
    chart_of_accounts_id: String,
    number: String,
    name: String,
    account_class: String?,
    account_type: String,
    euer_category: String?,
    role: String?,
    active: Boolean,
    is_system: Boolean,
    created_at: Instant,
  ): QueryResult<Long> = write(-1829934424, "account",
      """
      |INSERT INTO account (id, company_id, chart_of_accounts_id, number, name, account_class,
      |  account_type, euer_category, role, active, is_system, created_at)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 12) {
    bindString(0, id)
    bindString(1, company_id)
    bindString(2, chart_of_accounts_id)
    bindString(3, number)
    bindString(4, name)
    bindString(5, account_class)
    bindString(6, account_type)
    bindString(7, euer_category)
    bindString(8, role)
    bindBoolean(9, active)
    bindBoolean(10, is_system)
    bindString(11, accountAdapter.created_atAdapter.encode(created_at))
  }

  /**
   * A null label clears it. The label binds first and the id last, following the SQL. An unknown
   * id changes no row.
   */
  public fun updateAccountCustomLabel(custom_label: String?, id: String): QueryResult<Long> =
      write(1268594307, "account", """UPDATE account SET custom_label = ? WHERE id = ?""", 2) {
    bindString(0, custom_label)
    bindString(1, id)
  }

  /**
   * Sets active to 1 whatever it held before, so repeating the call changes nothing further.
   */
  public fun activateAccount(id: String): QueryResult<Long> =
      write(-1424335405, "account", """UPDATE account SET active = 1 WHERE id = ?""", 1) {
    bindString(0, id)
  }

  /**
   * Only the flag changes and the account's lines stay. countInvalidAccountLines counts lines on
   * an inactive account as invalid, so drafts using it stop passing that check.
   */
  public fun deactivateAccount(id: String): QueryResult<Long> =
      write(1862040532, "account", """UPDATE account SET active = 0 WHERE id = ?""", 1) {
    bindString(0, id)
  }

  // ---- chart of accounts ----

  public fun selectChartOfAccountsByCode(code: String): Query<Chart_of_accounts> = AccountingQuery(
      -1118513468, arrayOf("chart_of_accounts"), "selectChartOfAccountsByCode",
      """SELECT id, code, name FROM chart_of_accounts WHERE code = ?""", 1,
      { bindString(0, code) }) { cursor ->
    Chart_of_accounts(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!)
  }

  /**
   * The three values bind in the column order id, code, name, which is also the order
   * selectChartOfAccountsByCode maps back.
   */
  public fun insertChartOfAccounts(
    id: String,
    code: String,
    name: String,
  ): QueryResult<Long> = write(-2010622962, "chart_of_accounts",
      """INSERT INTO chart_of_accounts (id, code, name) VALUES (?, ?, ?)""", 3) {
    bindString(0, id)
    bindString(1, code)
    bindString(2, name)
  }

  // ---- tax codes ----

  public fun selectTaxCodeById(id: String): Query<Tax_code> = AccountingQuery(-241356019,
      arrayOf("tax_code"), "selectTaxCodeById",
      """SELECT $TAX_CODE_COLUMNS FROM tax_code WHERE id = ?""", 1, { bindString(0, id) },
      ::mapTaxCode)

  /** All versions of all codes, by code and then valid_from. */
  public fun selectTaxCodesByCompany(company_id: String): Query<Tax_code> = AccountingQuery(
      1841795866, arrayOf("tax_code"), "selectTaxCodesByCompany",
      """SELECT $TAX_CODE_COLUMNS FROM tax_code WHERE company_id = ? ORDER BY code, valid_from""",
      1, { bindString(0, company_id) }, ::mapTaxCode)

  /**
   * The version of [code] whose validity window (inclusive at both ends, open when valid_to is
   * null) holds the supply date. Should windows overlap, the latest start wins.
   */
  public fun selectEffectiveTaxCode(
    company_id: String,
    code: String,
    supply_date: LocalDate,
    supply_date_: LocalDate,
  ): Query<Tax_code> = AccountingQuery(-523406880, arrayOf("tax_code"), "selectEffectiveTaxCode",
      """
      |SELECT $TAX_CODE_COLUMNS FROM tax_code
      |WHERE company_id = ? AND code = ? AND valid_from <= ? AND (valid_to IS NULL OR valid_to >= ?)
      |ORDER BY valid_from DESC
      |LIMIT 1
      """.trimMargin(), 4, {
        bindString(0, company_id)
        bindString(1, code)
        // The supply date arrives twice, as supply_date and supply_date_, because it fills two
        // placeholders; the window test is only meaningful when both are the same date. Each is
        // encoded with its own column's adapter so it compares like the stored value. Example: two
        // open-ended versions starting 2020-07-01 and 2021-01-01 both match a supply on
        // 2021-03-01, and DESC with LIMIT 1 returns the 2021-01-01 one.
        bindString(2, tax_codeAdapter.valid_fromAdapter.encode(supply_date))
        bindString(3, tax_codeAdapter.valid_toAdapter.encode(supply_date_))
      }, ::mapTaxCode)

  /**
   * The versions of [codes] effective on the supply date, by code and latest start first. The
   * number of placeholders follows the size of [codes], so the statement is not cached.
   */
  public fun selectEffectiveTaxCodesIn(
    company_id: String,
    codes: Collection<String>,
    supply_date: LocalDate,
  ): Query<Tax_code> {
    // Builds the parenthesised placeholder list for IN, one per code. Example: with three codes
    // the statement has six placeholders, namely company, three codes and the date twice, which
    // matches 3 + codes.size.
    val codesIndexes = createArguments(count = codes.size)
    return AccountingQuery(null, arrayOf("tax_code"), "selectEffectiveTaxCodesIn",
        """
        |SELECT $TAX_CODE_COLUMNS FROM tax_code
        |WHERE company_id = ? AND code IN $codesIndexes AND valid_from <= ? AND (valid_to IS NULL OR valid_to >= ?)
        |ORDER BY code, valid_from DESC
        """.trimMargin(), 3 + codes.size, {
          // The codes take indexes 1 to codes.size, so both date indexes move with the list size.
          // Unlike selectEffectiveTaxCode, one supply_date fills both date slots. Every matching
          // version is returned, not only the latest, so a caller wanting one per code takes the
          // first row of each code group.
          bindString(0, company_id)
          codes.forEachIndexed { index, code -> bindString(index + 1, code) }
          bindString(codes.size + 1, tax_codeAdapter.valid_fromAdapter.encode(supply_date))
          bindString(codes.size + 2, tax_codeAdapter.valid_toAdapter.encode(supply_date))
        }, ::mapTaxCode)
  }

  /**
   * rate and valid_to are bound as NULL when absent. A NULL valid_to is what the effective-code
   * queries treat as having no end. The two ustva numbers bind as integers and everything else as
   * text.
   */
  public fun insertTaxCode(
    id: String,
    company_id: String,
    code: String,
    name: String,
    kind: String,
    rate: VatRate?,
    valid_from: LocalDate,
    valid_to: LocalDate?,
    ustva_kz_base: Long?,
    ustva_kz_tax: Long?,
    account_role: String?,
    base_account_role: String?,
    datev_bu_key: String?,
    is_system: Boolean,
  ): QueryResult<Long> = write(-1262104893, "tax_code",
      """
      |INSERT INTO tax_code (id, company_id, code, name, kind, rate, valid_from, valid_to,
      |  ustva_kz_base, ustva_kz_tax, account_role, base_account_role, datev_bu_key, is_system)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 14) {
    bindString(0, id)
    bindString(1, company_id)
    bindString(2, code)
    bindString(3, name)
    bindString(4, kind)
    bindString(5, rate?.let { tax_codeAdapter.rateAdapter.encode(it) })
    bindString(6, tax_codeAdapter.valid_fromAdapter.encode(valid_from))
    bindString(7, valid_to?.let { tax_codeAdapter.valid_toAdapter.encode(it) })
    bindLong(8, ustva_kz_base)
    bindLong(9, ustva_kz_tax)
    bindString(10, account_role)
    bindString(11, base_account_role)
    bindString(12, datev_bu_key)
    bindBoolean(13, is_system)
  }

  /** Touches system versions only; user-made codes keep their key. */
  public fun updateSystemTaxCodeDatevKey(
    datev_bu_key: String?,
    company_id: String,
    code: String,
    valid_from: LocalDate,
  ): QueryResult<Long> = write(2118806327, "tax_code",
      """UPDATE tax_code SET datev_bu_key = ? WHERE company_id = ? AND code = ? AND valid_from = ? AND is_system = 1""",
      4) {
    // A version is addressed by company, code and valid_from, so the other versions of the same
    // code keep their key. valid_from goes through the same adapter as at insert, so the equality
    // test meets the stored text.
    bindString(0, datev_bu_key)
    bindString(1, company_id)
    bindString(2, code)
    bindString(3, tax_codeAdapter.valid_fromAdapter.encode(valid_from))
  }

  // ---- journal entries ----

  public fun selectJournalEntryById(id: String): Query<Journal_entry> = AccountingQuery(
      -1403478290, arrayOf("journal_entry"), "selectJournalEntryById",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.id = ?""", 1, { bindString(0, id) },
      ::mapJournalEntry)

  /** The storno of an entry; reverses_entry_id is unique, so there is at most one. */
  public fun selectJournalEntryByReversesEntryId(reverses_entry_id: String): Query<Journal_entry> =
      AccountingQuery(1625385203, arrayOf("journal_entry"), "selectJournalEntryByReversesEntryId",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.reverses_entry_id = ?""", 1,
      { bindString(0, reverses_entry_id) }, ::mapJournalEntry)

  /** The entries booked from one source artifact, oldest first. */
  public fun selectJournalEntriesBySource(
    source_entity_type: String,
    source_entity_id: String,
  ): Query<Journal_entry> = AccountingQuery(-1129358400, arrayOf("journal_entry"),
      "selectJournalEntriesBySource",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.source_entity_type = ? AND je.source_entity_id = ? ORDER BY je.created_at, je.id""",
      2, {
        // Ties on created_at fall back to id, so entries created in the same instant still come in
        // a fixed order.
        bindString(0, source_entity_type)
        bindString(1, source_entity_id)
      }, ::mapJournalEntry)

  /** A null period bound or status leaves that filter off. */
  public fun selectJournalEntriesByCompany(
    companyId: String,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    status: String?,
    limit: Long,
    offset: Long,
  ): Query<Journal_entry> = AccountingQuery(-1766839212, arrayOf("journal_entry"),
      "selectJournalEntriesByCompany",
      """
      |SELECT $ENTRY_COLUMNS FROM journal_entry je
      |WHERE $PERIOD_STATUS_FILTER
      |ORDER BY je.booking_date DESC, je.id DESC
      |LIMIT ? OFFSET ?
      """.trimMargin(), 9, {
        // bindPeriodStatus fills indexes 0–6, so LIMIT and OFFSET follow at 7 and 8. The declared
        // count of 9 must stay in step with the placeholders of PERIOD_STATUS_FILTER.
        bindPeriodStatus(companyId, fromDate, toDate, status)
        bindLong(7, limit)
        bindLong(8, offset)
      }, ::mapJournalEntry)

  /**
   * Uses the same filter and bindings as selectJournalEntriesByCompany, without paging. Example:
   * 101 matching entries at limit 50 make three pages.
   */
  public fun countJournalEntriesByCompany(
    companyId: String,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    status: String?,
  ): Query<Long> = AccountingQuery(-196484425, arrayOf("journal_entry"),
      "countJournalEntriesByCompany",
      """SELECT COUNT(*) FROM journal_entry je WHERE $PERIOD_STATUS_FILTER""", 7,
      { bindPeriodStatus(companyId, fromDate, toDate, status) }) { cursor -> cursor.getLong(0)!! }

  /**
   * Opens keyset paging. The booking_date and id of the last row shown feed
   * selectJournalEntriesPageAfter for the next page. Unlike the offset list, neither query filters
   * by period or status.
   */
  public fun selectJournalEntriesPageFirst(companyId: String, limit: Long): Query<Journal_entry> =
      AccountingQuery(1413542893, arrayOf("journal_entry"), "selectJournalEntriesPageFirst",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.company_id = ? ORDER BY je.booking_date DESC, je.id DESC LIMIT ?""",
      2, {
        bindString(0, companyId)
        bindLong(1, limit)
      }, ::mapJournalEntry)

  public fun selectJournalEntriesPageAfter(
    companyId: String,
    afterBookingDate: LocalDate,
    afterId: String,
    limit: Long,
  ): Query<Journal_entry> = AccountingQuery(-1021520641, arrayOf("journal_entry"),
      "selectJournalEntriesPageAfter",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.company_id = ? AND $AFTER_CURSOR ORDER BY je.booking_date DESC, je.id DESC LIMIT ?""",
      5, {
        bindString(0, companyId)
        // bindCursor fills indexes 1–3 (date, date, id), so LIMIT lands at 4. Example: if the last
        // row shown was dated 2024-03-10 with id "b", the next page holds earlier dates, then
        // 2024-03-10 rows whose id sorts below "b" as text.
        bindCursor(1, afterBookingDate, afterId)
        bindLong(4, limit)
      }, ::mapJournalEntry)

  /**
   * The status page has no period filter. The following pages come from
   * selectJournalEntriesByStatusPageAfter, called with the same status.
   */
  public fun selectJournalEntriesByStatusPageFirst(
    companyId: String,
    status: String,
    limit: Long,
  ): Query<Journal_entry> = AccountingQuery(-1380155006, arrayOf("journal_entry"),
      "selectJournalEntriesByStatusPageFirst",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.company_id = ? AND je.status = ? ORDER BY je.booking_date DESC, je.id DESC LIMIT ?""",
      3, {
        bindString(0, companyId)
        bindString(1, status)
        bindLong(2, limit)
      }, ::mapJournalEntry)

  public fun selectJournalEntriesByStatusPageAfter(
    companyId: String,
    status: String,
    afterBookingDate: LocalDate,
    afterId: String,
    limit: Long,
  ): Query<Journal_entry> = AccountingQuery(1180747276, arrayOf("journal_entry"),
      "selectJournalEntriesByStatusPageAfter",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.company_id = ? AND je.status = ? AND $AFTER_CURSOR ORDER BY je.booking_date DESC, je.id DESC LIMIT ?""",
      6, {
        bindString(0, companyId)
        bindString(1, status)
        // Status takes index 1, so the cursor shifts to 2–4 and LIMIT to 5.
        bindCursor(2, afterBookingDate, afterId)
        bindLong(5, limit)
      }, ::mapJournalEntry)

  /** Entries with at least one line on the account (as account or counter account). */
  public fun selectJournalEntriesForAccountPageFirst(
    companyId: String,
    accountId: String,
    limit: Long,
  ): Query<Journal_entry> = AccountingQuery(-869023427,
      arrayOf("journal_entry", "journal_entry_line"), "selectJournalEntriesForAccountPageFirst",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.company_id = ? AND $HAS_ACCOUNT ORDER BY je.booking_date DESC, je.id DESC LIMIT ?""",
      4, {
        // accountId binds twice inside HAS_ACCOUNT, for account_id and counter_account_id. EXISTS
        // yields each entry once, however many of its lines match.
        bindString(0, companyId)
        bindString(1, accountId)
        bindString(2, accountId)
        bindLong(3, limit)
      }, ::mapJournalEntry)

  public fun selectJournalEntriesForAccountPageAfter(
    companyId: String,
    accountId: String,
    afterBookingDate: LocalDate,
    afterId: String,
    limit: Long,
  ): Query<Journal_entry> = AccountingQuery(1963309713,
      arrayOf("journal_entry", "journal_entry_line"), "selectJournalEntriesForAccountPageAfter",
      """SELECT $ENTRY_COLUMNS FROM journal_entry je WHERE je.company_id = ? AND $HAS_ACCOUNT AND $AFTER_CURSOR ORDER BY je.booking_date DESC, je.id DESC LIMIT ?""",
      7, {
        bindString(0, companyId)
        bindString(1, accountId)
        bindString(2, accountId)
        // After the company and the two account slots, the cursor takes 3–5 and LIMIT takes 6,
        // seven placeholders in all.
        bindCursor(3, afterBookingDate, afterId)
        bindLong(6, limit)
      }, ::mapJournalEntry)

  /**
   * One keyset page of the filtered journal. Every null filter value leaves its filter off; a
   * null afterBookingDate starts at the newest entry.
   */
  public fun selectJournalPageFiltered(
    companyId: String,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    status: String?,
    reviewedOnly: Boolean?,
    documentQuery: String?,
    accountId: String?,
    taxCodeId: String?,
    partnerType: String?,
    partnerId: String?,
    minAmountCents: Long?,
    maxAmountCents: Long?,
    afterBookingDate: LocalDate?,
    afterId: String?,
    limit: Long,
  ): Query<Journal_entry> = AccountingQuery(-2108374165,
      arrayOf("journal_entry", "journal_entry_line"), "selectJournalPageFiltered",
      """
      |SELECT $ENTRY_COLUMNS FROM journal_entry je
      |WHERE $JOURNAL_FILTER
      |AND (? IS NULL OR $AFTER_CURSOR)
      |ORDER BY je.booking_date DESC, je.id DESC
      |LIMIT ?
      """.trimMargin(), JOURNAL_FILTER_PARAMS + 5, {
        // Fills indexes 0–24, which is every placeholder of JOURNAL_FILTER; the statement's own
        // parameters start at JOURNAL_FILTER_PARAMS.
        bindJournalFilter(companyId, fromDate, toDate, status, reviewedOnly, documentQuery,
            accountId, taxCodeId, partnerType, partnerId, minAmountCents, maxAmountCents)
        // This is the "? IS NULL" guard in front of AFTER_CURSOR. A null afterBookingDate makes
        // the guard true and skips the cursor, which gives the first page. The guard uses the same
        // encoded date as the cursor.
        bindString(JOURNAL_FILTER_PARAMS,
            afterBookingDate?.let { journal_entryAdapter.booking_dateAdapter.encode(it) })
        // The cursor takes indexes 26–28 and LIMIT takes 29, thirty placeholders in all. A date
        // given with a null afterId keeps only rows dated strictly earlier, since je.id < NULL is
        // never true.
        bindCursor(JOURNAL_FILTER_PARAMS + 1, afterBookingDate, afterId)
        bindLong(JOURNAL_FILTER_PARAMS + 4, limit)
      }, ::mapJournalEntry)

  /**
   * One OFFSET page of the filtered journal sorted by [sortKey] (DATE, DOCUMENT, TEXT or AMOUNT,
   * where the amount is the debit total of the entry); [ascending] is 1 or 0. Ties fall back to
   * the newest-first order.
   */
  public fun selectJournalPageFilteredSorted(
    companyId: String,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    status: String?,
    reviewedOnly: Boolean?,
    documentQuery: String?,
    accountId: String?,
    taxCodeId: String?,
    partnerType: String?,
    partnerId: String?,
    minAmountCents: Long?,
    maxAmountCents: Long?,
    sortKey: String,
    ascending: Long,
    limit: Long,
    offset: Long,
  ): Query<Journal_entry> = AccountingQuery(1592651245,
      arrayOf("journal_entry", "journal_entry_line"), "selectJournalPageFilteredSorted",
      """
      |SELECT $ENTRY_COLUMNS FROM journal_entry je
      |WHERE $JOURNAL_FILTER
      |ORDER BY CASE WHEN ? = 1 THEN $SORT_VALUE END ASC,
      |  CASE WHEN ? = 0 THEN $SORT_VALUE END DESC,
      |  je.booking_date DESC, je.id DESC
      |LIMIT ? OFFSET ?
      """.trimMargin(), JOURNAL_FILTER_PARAMS + 6, {
        bindJournalFilter(companyId, fromDate, toDate, status, reviewedOnly, documentQuery,
            accountId, taxCodeId, partnerType, partnerId, minAmountCents, maxAmountCents)
        // The flag and the key each appear twice, in the order flag, key, flag, key, one pair per
        // CASE column of the ORDER BY. With ascending 1 the second CASE is NULL for every row, so
        // only the ASC value orders; with 0 it is the reverse. Any other flag leaves both NULL, so
        // only the newest-first tie-break applies. An unknown sortKey falls to the ELSE branch and
        // sorts by booking_date.
        bindLong(JOURNAL_FILTER_PARAMS, ascending)
        bindString(JOURNAL_FILTER_PARAMS + 1, sortKey)
        bindLong(JOURNAL_FILTER_PARAMS + 2, ascending)
        bindString(JOURNAL_FILTER_PARAMS + 3, sortKey)
        // LIMIT and OFFSET close the list at 29 and 30, so the statement has 31 placeholders,
        // matching JOURNAL_FILTER_PARAMS + 6.
        bindLong(JOURNAL_FILTER_PARAMS + 4, limit)
        bindLong(JOURNAL_FILTER_PARAMS + 5, offset)
      }, ::mapJournalEntry)

  /**
   * Binds only the 25 filter placeholders. The line conditions sit in EXISTS subqueries, so
   * entries are counted rather than lines.
   */
  public fun countJournalFiltered(
    companyId: String,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    status: String?,
    reviewedOnly: Boolean?,
    documentQuery: String?,
    accountId: String?,
    taxCodeId: String?,
    partnerType: String?,
    partnerId: String?,
    minAmountCents: Long?,
    maxAmountCents: Long?,
  ): Query<Long> = AccountingQuery(-744829416, arrayOf("journal_entry", "journal_entry_line"),
      "countJournalFiltered",
      """SELECT COUNT(*) FROM journal_entry je WHERE $JOURNAL_FILTER""", JOURNAL_FILTER_PARAMS, {
        bindJournalFilter(companyId, fromDate, toDate, status, reviewedOnly, documentQuery,
            accountId, taxCodeId, partnerType, partnerId, minAmountCents, maxAmountCents)
      }) { cursor -> cursor.getLong(0)!! }

  /** Debit and credit totals over all lines of the matching entries, in cents. */
  public fun selectJournalFilteredTotalsCents(
    companyId: String,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    status: String?,
    reviewedOnly: Boolean?,
    documentQuery: String?,
    accountId: String?,
    taxCodeId: String?,
    partnerType: String?,
    partnerId: String?,
    minAmountCents: Long?,
    maxAmountCents: Long?,
  ): Query<SelectJournalFilteredTotalsCents> = AccountingQuery(1203978391,
      arrayOf("journal_entry", "journal_entry_line"), "selectJournalFilteredTotalsCents",
      """
      |SELECT CAST(COALESCE(SUM(l.debit), 0) AS INTEGER), CAST(COALESCE(SUM(l.credit), 0) AS INTEGER)
      |FROM journal_entry_line l
      |JOIN journal_entry je ON je.id = l.journal_entry_id
      |WHERE $JOURNAL_FILTER
      """.trimMargin(), JOURNAL_FILTER_PARAMS, {
        // The filter still tests the entry, while the sums run over all of its lines. With
        // accountId set, the totals therefore include the matching entries' lines on other
        // accounts too. The COALESCE yields 0 and 0 when nothing matches.
        bindJournalFilter(companyId, fromDate, toDate, status, reviewedOnly, documentQuery,
            accountId, taxCodeId, partnerType, partnerId, minAmountCents, maxAmountCents)
      }) { cursor -> SelectJournalFilteredTotalsCents(cursor.getLong(0)!!, cursor.getLong(1)!!) }

  /**
   * reviewed is not among the inserted columns, so it starts at the column's default. status,
   * finalized_at and hash come from the caller, so an entry may be inserted already FINAL, or as a
   * DRAFT that finalizeJournalEntry closes later.
   */
  public fun insertJournalEntry(
    id: String,
    companyId: String,
    bookingDate: LocalDate,
    documentDate: LocalDate,
    description: String,
    reference: String?,
    sourceEntityType: String?,
    sourceEntityId: String?,
    status: String,
    currency: String,
    reversesEntryId: String?,
    createdAt: Instant,
    finalizedAt: Instant?,
    hash: String?,
  ): QueryResult<Long> = write(-1473985418, "journal_entry",
      """
      |INSERT INTO journal_entry (id, company_id, booking_date, document_date, description, reference,
      |  source_entity_type, source_entity_id, status, currency, reverses_entry_id, created_at,
      |  finalized_at, hash)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 14) {
    bindString(0, id)
    bindString(1, companyId)
    bindString(2, journal_entryAdapter.booking_dateAdapter.encode(bookingDate))
    bindString(3, journal_entryAdapter.document_dateAdapter.encode(documentDate))
    bindString(4, description)
    bindString(5, reference)
    bindString(6, sourceEntityType)
    bindString(7, sourceEntityId)
    bindString(8, status)
    bindString(9, currency)
    bindString(10, reversesEntryId)
    bindString(11, journal_entryAdapter.created_atAdapter.encode(createdAt))
    bindString(12, finalizedAt?.let { journal_entryAdapter.finalized_atAdapter.encode(it) })
    bindString(13, hash)
  }

  /** Changes a DRAFT only; 0 rows means the entry is gone or no longer a draft. */
  public fun updateJournalEntryDraftHeader(
    bookingDate: LocalDate,
    documentDate: LocalDate,
    description: String,
    reference: String?,
    id: String,
  ): QueryResult<Long> = write(-362925590, "journal_entry",
      """UPDATE journal_entry SET booking_date = ?, document_date = ?, description = ?, reference = ? WHERE id = ? AND status = 'DRAFT'""",
      5) {
    // Only the header changes. Lines are replaced through deleteJournalEntryLinesByEntry and
    // insertJournalEntryLine, whose SQL carries no status condition.
    bindString(0, journal_entryAdapter.booking_dateAdapter.encode(bookingDate))
    bindString(1, journal_entryAdapter.document_dateAdapter.encode(documentDate))
    bindString(2, description)
    bindString(3, reference)
    bindString(4, id)
  }

  /** DRAFT to FINAL; 0 rows means the entry was no longer a draft. */
  public fun finalizeJournalEntry(
    finalizedAt: Instant,
    hash: String,
    id: String,
  ): QueryResult<Long> = write(1510542000, "journal_entry",
      """UPDATE journal_entry SET status = 'FINAL', finalized_at = ?, hash = ? WHERE id = ? AND status = 'DRAFT'""",
      3) {
    // The hash is stored as the caller passes it; this statement neither computes nor compares it.
    bindString(0, journal_entryAdapter.finalized_atAdapter.encode(finalizedAt))
    bindString(1, hash)
    bindString(2, id)
  }

  /** FINAL to REVERSED; 0 rows means the entry was not FINAL. */
  public fun reverseJournalEntry(id: String): QueryResult<Long> = write(-1947405011,
      "journal_entry",
      """UPDATE journal_entry SET status = 'REVERSED' WHERE id = ? AND status = 'FINAL'""", 1) {
    // Only the status changes. The storno is a separate entry whose reverses_entry_id points here
    // and is found through selectJournalEntryByReversesEntryId.
    bindString(0, id)
  }

  /** Sets the flag on the listed entries of the company; the statement varies with the list. */
  public fun updateJournalEntriesReviewed(
    reviewed: Boolean,
    id: Collection<String>,
    companyId: String,
  ): QueryResult<Long> {
    // One placeholder per id. The ids take indexes 1 to id.size, between the flag at 0 and the
    // company at the end.
    val idIndexes = createArguments(count = id.size)
    // Executed directly with a null identifier because the SQL text changes with the number of
    // ids, while write always passes a fixed identifier. An id of another company matches no row,
    // because company_id is part of the condition.
    val result = driver.execute(null,
        """UPDATE journal_entry SET reviewed = ? WHERE id IN $idIndexes AND company_id = ?""",
        2 + id.size) {
          bindBoolean(0, reviewed)
          id.forEachIndexed { index, id_ -> bindString(index + 1, id_) }
          bindString(id.size + 1, companyId)
        }
    // Only journal_entry is emitted, as the update touches no other table.
    notifyQueries(-1097349270) { emit ->
      emit("journal_entry")
    }
    return result
  }

  /** Removing the entry also removes its lines (ON DELETE CASCADE), so both tables are notified. */
  public fun deleteJournalEntry(id: String): QueryResult<Long> {
    // Executed directly rather than through write, because write can emit only one table.
    val result = driver.execute(1006632339, """DELETE FROM journal_entry WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1006632339) { emit ->
      emit("journal_entry")
      // Emitted even though this statement names only journal_entry, so that line queries re-run.
      emit("journal_entry_line")
    }
    return result
  }

  // ---- journal entry lines ----

  public fun selectLinesByEntry(journal_entry_id: String): Query<Journal_entry_line> =
      AccountingQuery(-1795287931, arrayOf("journal_entry_line"), "selectLinesByEntry",
      """SELECT $LINE_COLUMNS FROM journal_entry_line WHERE journal_entry_id = ? ORDER BY position""",
      1, { bindString(0, journal_entry_id) }) { cursor ->
    Journal_entry_line(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      journal_entry_lineAdapter.debitAdapter.decode(cursor.getLong(5)!!),
      journal_entry_lineAdapter.creditAdapter.decode(cursor.getLong(6)!!),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /** Sums are null and line_count is 0 for an entry without lines. */
  public fun selectEntryTotalsCents(journal_entry_id: String): Query<SelectEntryTotalsCents> =
      AccountingQuery(-1453440530, arrayOf("journal_entry_line"), "selectEntryTotalsCents",
      """SELECT CAST(SUM(debit) AS INTEGER), CAST(SUM(credit) AS INTEGER), COUNT(*) FROM journal_entry_line WHERE journal_entry_id = ?""",
      1, { bindString(0, journal_entry_id) }) { cursor ->
    SelectEntryTotalsCents(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)!!)
  }

  /** Lines whose account is missing, inactive or belongs to another company. */
  public fun countInvalidAccountLines(journal_entry_id: String, company_id: String): Query<Long> =
      AccountingQuery(-63315125, arrayOf("journal_entry_line", "account"),
      "countInvalidAccountLines",
      """
      |SELECT COUNT(*) FROM journal_entry_line jel
      |LEFT JOIN account a ON a.id = jel.account_id
      |WHERE jel.journal_entry_id = ? AND (a.id IS NULL OR a.active = 0 OR a.company_id != ?)
      """.trimMargin(), 2, {
        bindString(0, journal_entry_id)
        bindString(1, company_id)
      }) { cursor -> cursor.getLong(0)!! }

  /**
   * position sets the order in selectLinesByEntry and in the ledger window. debit and credit are
   * always both bound, as the Long each Money encodes to through the line adapter, so a one-sided
   * line still carries a value on its other side.
   */
  public fun insertJournalEntryLine(
    id: String,
    entryId: String,
    position: Long,
    accountId: String,
    counterAccountId: String?,
    debit: Money,
    credit: Money,
    taxCodeId: String?,
    partnerType: String?,
    partnerId: String?,
    documentReferenceType: String?,
    documentReferenceId: String?,
  ): QueryResult<Long> = write(1585183567, "journal_entry_line",
      """
      |INSERT INTO journal_entry_line (id, journal_entry_id, position, account_id, counter_account_id,
      |  debit, credit, tax_code_id, partner_type, partner_id, document_reference_type,
      |  document_reference_id)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 12) {
    bindString(0, id)
    bindString(1, entryId)
    bindLong(2, position)
    bindString(3, accountId)
    bindString(4, counterAccountId)
    bindLong(5, journal_entry_lineAdapter.debitAdapter.encode(debit))
    bindLong(6, journal_entry_lineAdapter.creditAdapter.encode(credit))
    bindString(7, taxCodeId)
    bindString(8, partnerType)
    bindString(9, partnerId)
    bindString(10, documentReferenceType)
    bindString(11, documentReferenceId)
  }

  /**
   * Removes every line of the entry whatever its status. Together with insertJournalEntryLine this
   * rewrites a draft's lines.
   */
  public fun deleteJournalEntryLinesByEntry(journal_entry_id: String): QueryResult<Long> =
      write(-216744101, "journal_entry_line",
      """DELETE FROM journal_entry_line WHERE journal_entry_id = ?""", 1) {
    bindString(0, journal_entry_id)
  }

  // ---- open items ----

  public fun selectOpenItemById(id: String): Query<Open_item> = AccountingQuery(-1367446839,
      arrayOf("open_item"), "selectOpenItemById",
      """SELECT $OPEN_ITEM_COLUMNS FROM open_item oi WHERE oi.id = ?""", 1, { bindString(0, id) },
      ::mapOpenItem)

  /** Unique per document (open_item_sales_document_idx). */
  public fun selectOpenItemBySalesDocument(sales_document_id: String): Query<Open_item> =
      AccountingQuery(-1176309380, arrayOf("open_item"), "selectOpenItemBySalesDocument",
      """SELECT $OPEN_ITEM_COLUMNS FROM open_item oi WHERE oi.sales_document_id = ?""", 1,
      { bindString(0, sales_document_id) }, ::mapOpenItem)

  /** Unique per invoice (open_item_incoming_invoice_idx). */
  public fun selectOpenItemByIncomingInvoice(incoming_invoice_id: String): Query<Open_item> =
      AccountingQuery(1447203010, arrayOf("open_item"), "selectOpenItemByIncomingInvoice",
      """SELECT $OPEN_ITEM_COLUMNS FROM open_item oi WHERE oi.incoming_invoice_id = ?""", 1,
      { bindString(0, incoming_invoice_id) }, ::mapOpenItem)

  /** Items of every status, earliest due date first; items without due date come last. */
  public fun selectOpenItemsByParty(
    company_id: String,
    party_type: String,
    party_id: String,
    limit: Long,
    offset: Long,
  ): Query<Open_item> = AccountingQuery(-25473417, arrayOf("open_item"), "selectOpenItemsByParty",
      """SELECT $OPEN_ITEM_COLUMNS FROM open_item oi WHERE oi.company_id = ? AND oi.party_type = ? AND oi.party_id = ? ORDER BY $OPEN_ITEM_ORDER LIMIT ? OFFSET ?""",
      5, {
        // Binds company, party type and party, then paging. In OPEN_ITEM_ORDER, "due_date IS NULL"
        // is 0 or 1, so dated items sort before undated ones.
        bindString(0, company_id)
        bindString(1, party_type)
        bindString(2, party_id)
        bindLong(3, limit)
        bindLong(4, offset)
      }, ::mapOpenItem)

  public fun selectOpenItemsByCompanyAndType(
    company_id: String,
    party_type: String,
    limit: Long,
    offset: Long,
  ): Query<Open_item> = AccountingQuery(1830245467, arrayOf("open_item"),
      "selectOpenItemsByCompanyAndType",
      """SELECT $OPEN_ITEM_COLUMNS FROM open_item oi WHERE oi.company_id = ? AND oi.party_type = ? ORDER BY $OPEN_ITEM_ORDER LIMIT ? OFFSET ?""",
      4, {
        // No status filter, so cancelled and settled items are listed alongside open ones.
        bindString(0, company_id)
        bindString(1, party_type)
        bindLong(2, limit)
        bindLong(3, offset)
      }, ::mapOpenItem)

  /**
   * Still-open items (OPEN, PARTIALLY_PAID, OVERDUE) with the number and date of their sales
   * document or incoming invoice and the customer's or supplier's name; missing texts are ''.
   */
  public fun selectOpenItemsEnriched(
    company_id: String,
    party_type: String,
    limit: Long,
    offset: Long,
  ): Query<SelectOpenItemsEnriched> = AccountingQuery(-1650185150,
      arrayOf("open_item", "sales_document", "incoming_invoice", "customer", "supplier"),
      "selectOpenItemsEnriched",
      """
      |SELECT $OPEN_ITEM_COLUMNS,
      |  COALESCE(sd.number, ii.invoice_number, '') AS document_number,
      |  COALESCE(sd.issue_date, ii.invoice_date) AS issue_date,
      |  COALESCE(NULLIF(c.company_name, ''), NULLIF(TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, '')), ''), s.name, '') AS party_name
      |$OPEN_ITEM_ENRICHED_FROM
      |ORDER BY $OPEN_ITEM_ORDER
      |LIMIT ? OFFSET ?
      """.trimMargin(), 4, {
        // Both filter placeholders sit in the WHERE of OPEN_ITEM_ENRICHED_FROM and the select list
        // adds none, so company and type take 0 and 1 and paging takes 2 and 3.
        bindString(0, company_id)
        bindString(1, party_type)
        bindLong(2, limit)
        bindLong(3, offset)
      }) { cursor ->
    val oi = mapOpenItem(cursor)
    // Columns 0–11 come from mapOpenItem; 12–14 are the document number, issue date and party
    // name. The issue date is decoded with the sales_document adapter whichever table supplied it.
    // For a customer, an empty company name falls to the joined first and last name, trimmed. If
    // both names are missing, the result is an empty string, which NULLIF turns into NULL before
    // the supplier name and finally '' are tried.
    SelectOpenItemsEnriched(oi.id, oi.company_id, oi.party_type, oi.party_id,
        oi.sales_document_id, oi.incoming_invoice_id, oi.original_amount, oi.paid_amount,
        oi.due_date, oi.status, oi.created_at, oi.updated_at, cursor.getString(12)!!,
        cursor.getString(13)?.let { sales_documentAdapter.issue_dateAdapter.decode(it) },
        cursor.getString(14)!!)
  }

  /** Row count of selectOpenItemsEnriched over all pages. */
  public fun countOpenItemsEnriched(company_id: String, party_type: String): Query<Long> =
      AccountingQuery(869304173,
      arrayOf("open_item", "sales_document", "incoming_invoice", "customer", "supplier"),
      "countOpenItemsEnriched", """SELECT COUNT(*) $OPEN_ITEM_ENRICHED_FROM""", 2, {
        // Reuses the same FROM and WHERE text, so its two placeholders are again company and party
        // type.
        bindString(0, company_id)
        bindString(1, party_type)
      }) { cursor -> cursor.getLong(0)!! }

  /**
   * Outstanding amount (absolute original minus paid, in cents) and item count of the still-open
   * items per aging bucket as of [asOf] (yyyy-MM-dd): NOT_DUE up to and including the due date or
   * without one, then 1-30, 31-60, 61-90 and more than 90 days past it. Empty buckets are absent.
   */
  public fun selectAgingBucketsCents(
    asOf: String,
    companyId: String,
    partyType: String,
  ): Query<SelectAgingBucketsCents> = AccountingQuery(-1960432473, arrayOf("open_item"),
      "selectAgingBucketsCents",
      """
      |SELECT bucket, CAST(SUM(outstanding) AS INTEGER), COUNT(*) FROM (
      |  SELECT CASE
      |      WHEN due_date IS NULL OR due_date >= ? THEN 'NOT_DUE'
      |      WHEN julianday(?) - julianday(due_date) <= 30 THEN 'DAYS_1_30'
      |      WHEN julianday(?) - julianday(due_date) <= 60 THEN 'DAYS_31_60'
      |      WHEN julianday(?) - julianday(due_date) <= 90 THEN 'DAYS_61_90'
      |      ELSE 'DAYS_90_PLUS'
      |    END AS bucket,
      |    ABS(original_amount - paid_amount) AS outstanding
      |  FROM open_item
      |  WHERE company_id = ? AND party_type = ? AND status IN ('OPEN', 'PARTIALLY_PAID', 'OVERDUE')
      |)
      |GROUP BY bucket
      """.trimMargin(), 6, {
        // asOf fills the four date slots, then company and type take 4 and 5. julianday
        // differences count days. Example: due 45 days before asOf lands in DAYS_31_60. A due date
        // equal to asOf is NOT_DUE, and one day earlier is DAYS_1_30. ABS keeps the outstanding
        // positive when original_amount minus paid_amount is negative.
        bindString(0, asOf)
        bindString(1, asOf)
        bindString(2, asOf)
        bindString(3, asOf)
        bindString(4, companyId)
        bindString(5, partyType)
      }) { cursor ->
    SelectAgingBucketsCents(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!)
  }

  /**
   * sales_document_id and incoming_invoice_id are both nullable; the by-document lookups find the
   * item through whichever one is set. Amounts, due date and timestamps are encoded with the
   * open_item adapters that mapOpenItem decodes with.
   */
  public fun insertOpenItem(
    id: String,
    companyId: String,
    partyType: String,
    partyId: String,
    salesDocumentId: String?,
    incomingInvoiceId: String?,
    originalAmount: Money,
    paidAmount: Money,
    dueDate: LocalDate?,
    status: String,
    createdAt: Instant,
    updatedAt: Instant,
  ): QueryResult<Long> = write(-1262740281, "open_item",
      """
      |INSERT INTO open_item (id, company_id, party_type, party_id, sales_document_id,
      |  incoming_invoice_id, original_amount, paid_amount, due_date, status, created_at, updated_at)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 12) {
    bindString(0, id)
    bindString(1, companyId)
    bindString(2, partyType)
    bindString(3, partyId)
    bindString(4, salesDocumentId)
    bindString(5, incomingInvoiceId)
    bindLong(6, open_itemAdapter.original_amountAdapter.encode(originalAmount))
    bindLong(7, open_itemAdapter.paid_amountAdapter.encode(paidAmount))
    bindString(8, dueDate?.let { open_itemAdapter.due_dateAdapter.encode(it) })
    bindString(9, status)
    bindString(10, open_itemAdapter.created_atAdapter.encode(createdAt))
    bindString(11, open_itemAdapter.updated_atAdapter.encode(updatedAt))
  }

  /**
   * Overwrites paid_amount whatever it currently holds. updateOpenItemPaymentGuarded is the
   * variant that notices a concurrent change.
   */
  public fun updateOpenItemPayment(
    paidAmount: Money,
    status: String,
    updatedAt: Instant,
    id: String,
  ): QueryResult<Long> = write(-1018390113, "open_item",
      """UPDATE open_item SET paid_amount = ?, status = ?, updated_at = ? WHERE id = ?""", 4) {
    bindLong(0, open_itemAdapter.paid_amountAdapter.encode(paidAmount))
    bindString(1, status)
    bindString(2, open_itemAdapter.updated_atAdapter.encode(updatedAt))
    bindString(3, id)
  }

  /**
   * Optimistic update: matches only while paid_amount still equals [expectedPaidAmount], so a
   * concurrent settlement makes it change 0 rows.
   */
  public fun updateOpenItemPaymentGuarded(
    paidAmount: Money,
    status: String,
    updatedAt: Instant,
    id: String,
    expectedPaidAmount: Money,
  ): QueryResult<Long> = write(1361327590, "open_item",
      """UPDATE open_item SET paid_amount = ?, status = ?, updated_at = ? WHERE id = ? AND paid_amount = ?""",
      5) {
    bindLong(0, open_itemAdapter.paid_amountAdapter.encode(paidAmount))
    bindString(1, status)
    bindString(2, open_itemAdapter.updated_atAdapter.encode(updatedAt))
    bindString(3, id)
    // Both amounts go through the same adapter, so the equality compares stored forms. Example: an
    // item read with 30.00 paid receives 20.00 more; passing 50.00 with expected 30.00 updates it
    // only while it still holds 30.00, and otherwise changes 0 rows.
    bindLong(4, open_itemAdapter.paid_amountAdapter.encode(expectedPaidAmount))
  }

  /**
   * Cancels from any status, paid ones included. A cancelled item then drops out of the enriched
   * list, its count and the aging buckets, all of which take only OPEN, PARTIALLY_PAID and
   * OVERDUE.
   */
  public fun cancelOpenItem(updatedAt: Instant, id: String): QueryResult<Long> = write(
      -1430357404, "open_item",
      """UPDATE open_item SET status = 'CANCELLED', updated_at = ? WHERE id = ?""", 2) {
    bindString(0, open_itemAdapter.updated_atAdapter.encode(updatedAt))
    bindString(1, id)
  }

  // ---- row mappers and binders ----

  private fun mapAccount(cursor: SqlCursor): Account = Account(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!,
    cursor.getString(4)!!,
    cursor.getString(5),
    cursor.getString(6)!!,
    cursor.getString(7),
    cursor.getString(8),
    cursor.getBoolean(9)!!,
    cursor.getBoolean(10)!!,
    accountAdapter.created_atAdapter.decode(cursor.getString(11)!!),
    cursor.getString(12)
  )

  /**
   * Reads TAX_CODE_COLUMNS by position. rate and valid_to are decoded only when present, and the
   * two ustva numbers stay null for NULL columns.
   */
  private fun mapTaxCode(cursor: SqlCursor): Tax_code = Tax_code(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!,
    cursor.getString(4)!!,
    cursor.getString(5)?.let { tax_codeAdapter.rateAdapter.decode(it) },
    tax_codeAdapter.valid_fromAdapter.decode(cursor.getString(6)!!),
    cursor.getString(7)?.let { tax_codeAdapter.valid_toAdapter.decode(it) },
    cursor.getLong(8),
    cursor.getLong(9),
    cursor.getString(10),
    cursor.getString(11),
    cursor.getString(12),
    cursor.getBoolean(13)!!
  )

  /**
   * Reads ENTRY_COLUMNS by position, with reviewed last at index 14; reordering that constant
   * means changing these indexes too.
   */
  private fun mapJournalEntry(cursor: SqlCursor): Journal_entry = Journal_entry(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(2)!!),
    journal_entryAdapter.document_dateAdapter.decode(cursor.getString(3)!!),
    cursor.getString(4)!!,
    cursor.getString(5),
    cursor.getString(6),
    cursor.getString(7),
    cursor.getString(8)!!,
    cursor.getString(9)!!,
    cursor.getString(10),
    journal_entryAdapter.created_atAdapter.decode(cursor.getString(11)!!),
    cursor.getString(12)?.let { journal_entryAdapter.finalized_atAdapter.decode(it) },
    cursor.getString(13),
    cursor.getBoolean(14)!!
  )

  /**
   * Follows OPEN_ITEM_COLUMNS. selectOpenItemsEnriched reads its extra columns from index 12 on,
   * right after these.
   */
  private fun mapOpenItem(cursor: SqlCursor): Open_item = Open_item(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!,
    cursor.getString(4),
    cursor.getString(5),
    open_itemAdapter.original_amountAdapter.decode(cursor.getLong(6)!!),
    open_itemAdapter.paid_amountAdapter.decode(cursor.getLong(7)!!),
    cursor.getString(8)?.let { open_itemAdapter.due_dateAdapter.decode(it) },
    cursor.getString(9)!!,
    open_itemAdapter.created_atAdapter.decode(cursor.getString(10)!!),
    open_itemAdapter.updated_atAdapter.decode(cursor.getString(11)!!)
  )

  /** Binds the seven placeholders of PERIOD_STATUS_FILTER from index 0. */
  private fun SqlPreparedStatement.bindPeriodStatus(
    companyId: String,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    status: String?,
  ) {
    // Each optional value binds twice, once for its IS NULL guard and once for the comparison.
    // Example: with fromDate set and toDate null, the guard on the lower bound is false, so
    // booking_date >= from is tested, while the upper bound stays open.
    val from = fromDate?.let { journal_entryAdapter.booking_dateAdapter.encode(it) }
    val to = toDate?.let { journal_entryAdapter.booking_dateAdapter.encode(it) }
    bindString(0, companyId)
    bindString(1, from)
    bindString(2, from)
    bindString(3, to)
    bindString(4, to)
    bindString(5, status)
    bindString(6, status)
  }

  /** Binds the three placeholders of AFTER_CURSOR from [start]. */
  private fun SqlPreparedStatement.bindCursor(start: Int, afterBookingDate: LocalDate?,
      afterId: String?) {
    // The date binds twice, once for the strict < test and once for the equal-date tie that the id
    // then decides.
    val date = afterBookingDate?.let { journal_entryAdapter.booking_dateAdapter.encode(it) }
    bindString(start, date)
    bindString(start + 1, date)
    bindString(start + 2, afterId)
  }

  /** Binds the JOURNAL_FILTER_PARAMS placeholders of JOURNAL_FILTER from index 0, in SQL order. */
  private fun SqlPreparedStatement.bindJournalFilter(
    companyId: String,
    fromDate: LocalDate?,
    toDate: LocalDate?,
    status: String?,
    reviewedOnly: Boolean?,
    documentQuery: String?,
    accountId: String?,
    taxCodeId: String?,
    partnerType: String?,
    partnerId: String?,
    minAmountCents: Long?,
    maxAmountCents: Long?,
  ) {
    // Indexes 0–6 come from bindPeriodStatus. Then follow the reviewed pair at 7–8, the document
    // text three times (guard, reference, description) at 9–11, and the account three times (guard
    // and HAS_ACCOUNT's two columns) at 12–14. Pairs for tax code, partner type, partner id and
    // the two amount bounds end at 24.
    bindPeriodStatus(companyId, fromDate, toDate, status)
    // A false reviewedOnly does not mean "any": its guard sees a non-null value, so only
    // unreviewed entries pass. Only null turns the filter off.
    bindBoolean(7, reviewedOnly)
    bindBoolean(8, reviewedOnly)
    // An empty documentQuery is not null, so the filter stays on, and '%%' then matches every
    // entry whose reference or description is non-null. SQLite's LIKE ignores case for ASCII
    // letters only.
    bindString(9, documentQuery)
    bindString(10, documentQuery)
    bindString(11, documentQuery)
    bindString(12, accountId)
    bindString(13, accountId)
    bindString(14, accountId)
    bindString(15, taxCodeId)
    bindString(16, taxCodeId)
    bindString(17, partnerType)
    bindString(18, partnerType)
    bindString(19, partnerId)
    bindString(20, partnerId)
    // The bounds are inclusive and compare with the entry's debit total. Example: minAmountCents
    // 10000 keeps an entry whose lines debit 6000 and 4000.
    bindLong(21, minAmountCents)
    bindLong(22, minAmountCents)
    bindLong(23, maxAmountCents)
    bindLong(24, maxAmountCents)
  }

  /** Runs one write and notifies the queries registered on [tables]. */
  private fun write(
    identifier: Int,
    table: String,
    sql: String,
    parameters: Int,
    binders: SqlPreparedStatement.() -> kotlin.Unit,
  ): QueryResult<Long> {
    // The identifier serves both as the driver's statement key and as the notification key; each
    // write passes its own constant.
    val result = driver.execute(identifier, sql, parameters, binders)
    notifyQueries(identifier) { emit ->
      emit(table)
    }
    return result
  }

  /**
   * A select registered on [tables]. A null identifier marks SQL whose text varies between
   * calls (IN lists, IS or =), which the driver must not cache under one key.
   */
  private inner class AccountingQuery<out T : Any>(
    private val identifier: Int?,
    private val tables: Array<String>,
    private val label: String,
    private val sql: String,
    private val parameters: Int,
    private val binders: SqlPreparedStatement.() -> kotlin.Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on every table in tables, so a write to any of them re-runs the query. A table a
     * query joins but does not list would not trigger it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    /**
     * Runs on every execution with the binders captured at construction, so the arguments given
     * when the query was built are reused on each re-run.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier, sql, mapper, parameters, binders)

    /**
     * Names the method that built the query when it is printed.
     */
    override fun toString(): String = "accounting.sq:$label"
  }

  /**
   * SQL pieces spliced into the statements as plain text; the placeholder count of each must match
   * the binder helper that fills it.
   */
  private companion object {
    /**
     * These thirteen columns fix the indexes mapAccount reads and the position, 13, where the
     * balance query's aggregates begin.
     */
    const val ACCOUNT_COLUMNS: String =
        "a.id, a.company_id, a.chart_of_accounts_id, a.number, a.name, a.account_class, a.account_type, a.euer_category, a.role, a.active, a.is_system, a.created_at, a.custom_label"

    /**
     * Fourteen columns in the order mapTaxCode reads.
     */
    const val TAX_CODE_COLUMNS: String =
        "id, company_id, code, name, kind, rate, valid_from, valid_to, ustva_kz_base, ustva_kz_tax, account_role, base_account_role, datev_bu_key, is_system"

    /**
     * Fifteen columns in the order mapJournalEntry reads.
     */
    const val ENTRY_COLUMNS: String =
        "je.id, je.company_id, je.booking_date, je.document_date, je.description, je.reference, je.source_entity_type, je.source_entity_id, je.status, je.currency, je.reverses_entry_id, je.created_at, je.finalized_at, je.hash, je.reviewed"

    /**
     * Twelve columns in the order the selectLinesByEntry mapper reads.
     */
    const val LINE_COLUMNS: String =
        "id, journal_entry_id, position, account_id, counter_account_id, debit, credit, tax_code_id, partner_type, partner_id, document_reference_type, document_reference_id"

    /**
     * Twelve columns read by mapOpenItem; the enriched select appends its own after them.
     */
    const val OPEN_ITEM_COLUMNS: String =
        "oi.id, oi.company_id, oi.party_type, oi.party_id, oi.sales_document_id, oi.incoming_invoice_id, oi.original_amount, oi.paid_amount, oi.due_date, oi.status, oi.created_at, oi.updated_at"

    /**
     * Ties on due date fall to created_at and then id, so paging over equal due dates stays
     * stable.
     */
    const val OPEN_ITEM_ORDER: String = "oi.due_date IS NULL, oi.due_date, oi.created_at, oi.id"

    /**
     * Holds the WHERE with two placeholders, company and party type, which the enriched select and
     * its count both share. The customer and supplier joins are conditioned on party_type, so only
     * the matching side can supply a name.
     */
    const val OPEN_ITEM_ENRICHED_FROM: String = """FROM open_item oi
LEFT JOIN sales_document sd ON sd.id = oi.sales_document_id
LEFT JOIN incoming_invoice ii ON ii.id = oi.incoming_invoice_id
LEFT JOIN customer c ON oi.party_type = 'CUSTOMER' AND c.id = oi.party_id
LEFT JOIN supplier s ON oi.party_type = 'SUPPLIER' AND s.id = oi.party_id
WHERE oi.company_id = ? AND oi.party_type = ? AND oi.status IN ('OPEN', 'PARTIALLY_PAID', 'OVERDUE')"""

    /** Company, booking-date period and status; 7 placeholders. */
    const val PERIOD_STATUS_FILTER: String =
        "je.company_id = ? AND (? IS NULL OR je.booking_date >= ?) AND (? IS NULL OR je.booking_date <= ?) AND (? IS NULL OR je.status = ?)"

    /** Strictly below (booking_date, id) in the newest-first order; 3 placeholders. */
    const val AFTER_CURSOR: String = "(je.booking_date < ? OR (je.booking_date = ? AND je.id < ?))"

    /**
     * Two placeholders, both the account id, matching the account on either side of a line.
     */
    const val HAS_ACCOUNT: String =
        "EXISTS (SELECT 1 FROM journal_entry_line x WHERE x.journal_entry_id = je.id AND (x.account_id = ? OR x.counter_account_id = ?))"

    /** The debit total of entry je, the amount the journal shows. */
    const val ENTRY_AMOUNT: String =
        "(SELECT COALESCE(SUM(x.debit), 0) FROM journal_entry_line x WHERE x.journal_entry_id = je.id)"

    /**
     * One placeholder, the sort key. Within one run every row takes the same branch, so all
     * compared values share one column's type.
     */
    const val SORT_VALUE: String =
        "(CASE ? WHEN 'DOCUMENT' THEN je.reference WHEN 'TEXT' THEN je.description WHEN 'AMOUNT' THEN $ENTRY_AMOUNT ELSE je.booking_date END)"

    /**
     * The journal filter: period and status, the reviewed flag, text in reference or
     * description, lines on an account, tax code or partner, and the entry amount's bounds.
     */
    const val JOURNAL_FILTER: String = "$PERIOD_STATUS_FILTER" +
        " AND (? IS NULL OR je.reviewed = ?)" +
        " AND (? IS NULL OR je.reference LIKE '%' || ? || '%' OR je.description LIKE '%' || ? || '%')" +
        " AND (? IS NULL OR $HAS_ACCOUNT)" +
        " AND (? IS NULL OR EXISTS (SELECT 1 FROM journal_entry_line x WHERE x.journal_entry_id = je.id AND x.tax_code_id = ?))" +
        " AND (? IS NULL OR EXISTS (SELECT 1 FROM journal_entry_line x WHERE x.journal_entry_id = je.id AND x.partner_type = ?))" +
        " AND (? IS NULL OR EXISTS (SELECT 1 FROM journal_entry_line x WHERE x.journal_entry_id = je.id AND x.partner_id = ?))" +
        " AND (? IS NULL OR $ENTRY_AMOUNT >= ?)" +
        " AND (? IS NULL OR $ENTRY_AMOUNT <= ?)"

    /**
     * Seven placeholders from PERIOD_STATUS_FILTER plus eighteen more make 25. It is also the
     * first index free for a statement's own parameters.
     */
    const val JOURNAL_FILTER_PARAMS: Int = 25
  }
}
