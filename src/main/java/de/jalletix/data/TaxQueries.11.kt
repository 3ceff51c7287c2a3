package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.LocalDate

// Queries for the tax-related reports (bank balances, cash flow and open items). Booking dates
// are encoded through the generated adapters journal_entryAdapter and bank_transactionAdapter.
class TaxQueries internal constructor(
  driver: SqlDriver,
  private val journal_entryAdapter: Journal_entry.Adapter,
  private val bank_transactionAdapter: Bank_transaction.Adapter,
) : TransacterImpl(driver) {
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

  /**
   * This form returns the generated row type instead of taking a custom mapper.
   */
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

  public fun <T : Any> selectCashFlowByMonth(
    company_id: String,
    from: LocalDate,
    to: LocalDate,
    mapper: (
      month_key: String?,
      inflow: Long,
      outflow: Long,
    ) -> T,
  ): Query<T> = SelectCashFlowByMonthQuery(company_id, from, to) { cursor ->
    mapper(
      cursor.getString(0),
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

  public fun <T : Any> selectCashBalanceBefore(
    company_id: String,
    booking_date: LocalDate,
    mapper: (sum: Long) -> T,
  ): Query<T> = SelectCashBalanceBeforeQuery(company_id, booking_date) { cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  public fun selectCashBalanceBefore(company_id: String, booking_date: LocalDate):
      Query<Long> = selectCashBalanceBefore(company_id, booking_date) { sum -> sum }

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

  public fun <T : Any> selectBankOpeningTotal(company_id: String, mapper: (sum: Long) -> T):
      Query<T> = SelectBankOpeningTotalQuery(company_id) { cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  public fun selectBankOpeningTotal(company_id: String): Query<Long> =
      selectBankOpeningTotal(company_id) { sum -> sum }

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
   * The julianday parameter is the as-of date the due dates are compared with. An item whose
   * status is OVERDUE still counts only if its due date is before this date.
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

  private inner class SelectBankAccountBalancesQuery<out T : Any>(
    public val companyId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Both tables are watched because the computed balance changes when either the account or
      // its transactions change.
      driver.addListener("bank_account", "bank_transaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bank_account", "bank_transaction", listener = listener)
    }

    /**
     * The balance is the opening balance plus every transaction on the account, with no date
     * limit. COALESCE keeps an account with no transactions at its opening balance. For example,
     * 100000 opening plus transactions of 2500 and -700 gives 101800. Only active accounts are
     * listed, ordered by creation and then id, so the order stays stable when creation times tie.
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
     * The month key is the first seven characters of the encoded booking date, so the encoding
     * must begin with year and month (YYYY-MM). Debits to CASH-role accounts count as inflow and
     * credits as outflow. DRAFT entries are left out, and months with no matching lines produce no
     * row.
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
      // Both bounds are inclusive and compared as encoded strings, so the adapter's encoding must
      // sort in date order.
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
     * Gives cash debits minus credits booked strictly before the date, which is the opening cash
     * position for a period starting on that date. Each sum is coalesced on its own, so no entries
     * yields 0 rather than NULL.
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
     * Only transactions of active accounts, dated strictly before the bound, are summed. Adding
     * selectBankOpeningTotal gives the combined active bank balance at the start of that date.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-23241237, """
        |SELECT CAST(COALESCE(SUM(bt.amount_cents), 0) AS INTEGER) FROM bank_transaction bt JOIN bank_account ba ON ba.id = bt.bank_account_id
        |WHERE ba.company_id = ? AND ba.active = 1 AND bt.booking_date < ?
        """.trimMargin(), mapper, 2) {
      bindString(0, companyId)
      // The bank transaction adapter encodes this bound because it is compared with
      // bank_transaction.booking_date.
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

    /**
     * With no active accounts the sum is NULL, and COALESCE turns it into 0 so the non-null read
     * in the mapper holds.
     */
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
     * An item counts as open while its status is OPEN, PARTIALLY_PAID or OVERDUE. Paid or other
     * statuses are excluded.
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
     * Both sides go through julianday, so the dates are compared as days rather than as text. An
     * item due on the as-of date itself is not overdue. Items without a due date never count. If
     * the as-of string cannot be parsed, julianday gives NULL, the comparison is never true, and
     * the count is 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(939816236, """
        |SELECT COUNT(*) FROM open_item
        |WHERE company_id = ? AND party_type = ? AND status IN ('OPEN', 'PARTIALLY_PAID', 'OVERDUE')
        |  AND due_date IS NOT NULL AND julianday(due_date) < julianday(?)
        """.trimMargin(), mapper, 3) {
      bindString(0, companyId)
      bindString(1, partyType)
      // Unlike the booking dates, the as-of value is bound as given and not passed through an
      // adapter. It must be a string SQLite's julianday accepts.
      bindString(2, asOf)
    }

    override fun toString(): String = "tax.sq:countOverdueOpenItems"
  }
}
