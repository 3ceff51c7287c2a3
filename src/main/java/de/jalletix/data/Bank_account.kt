/*
 * Holds one bank-account row, with column adapters that convert its Money, LocalDate and Instant
 * fields to and from the Long and String values stored through SQLDelight.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

data class Bank_account(
    val id: String,
    val company_id: String,
    val name: String,
    val bank_name: String?,
    val iban: String?,
    val bic: String?,
    val currency: String,
    val opening_balance_cents: Money,
    val opening_balance_date: LocalDate,
    val ledger_account_id: String?,
    val active: Boolean,
    val created_at: Instant,
) {
    /**
     * Just three columns need adapters: the balance as Long cents, the other two as String; every
     * other field maps directly.
     */
    public class Adapter(
        public val opening_balance_centsAdapter: ColumnAdapter<Money, Long>,
        public val opening_balance_dateAdapter: ColumnAdapter<LocalDate, String>,
        public val created_atAdapter: ColumnAdapter<Instant, String>,
    )
}
