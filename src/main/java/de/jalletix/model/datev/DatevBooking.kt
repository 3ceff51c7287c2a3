/*
 * Holds one booking as immutable data. Only the amount, side, accounts and document date lack
 * defaults, so every other field may be left out.
 */
package de.jalletix.model.datev

import kotlinx.datetime.LocalDate

/**
 * The amount is a Long count of cents, and the currency defaults to EUR.
 */
data class DatevBooking(
    val amountCents: Long,
    val debitCredit: DatevDebitCredit,
    val currency: String = "EUR",
    val account: String,
    val counterAccount: String,
    val buKey: String? = null,
    val documentDate: LocalDate,
    val documentField1: String? = null,
    val documentField2: String? = null,
    val postingText: String? = null,
    val documentLink: String? = null,
    val documentInfo: List<Pair<String, String>> = emptyList(),
    val generalReversal: Boolean = false,
    val taxPeriodDate: LocalDate? = null,
    val journalEntryId: String? = null,
    val sourceReference: String? = null,
)
