/*
 * Pairs each transaction id with its booking date, Money amount and fingerprint string.
 */
package de.jalletix.data

import de.jalletix.core.money.Money

import kotlinx.datetime.LocalDate

data class SelectBankTransactionKeysOnDates(
    val id: String,
    val booking_date: LocalDate,
    val amount_cents: Money,
    val fingerprint: String,
)
