/*
 * Holds one parsed booking with its signed amount kept as delivered. Only the booking date and
 * amount must be given; every other field defaults to null, an empty reference or EUR currency.
 */
package de.jalletix.model.bank

import de.jalletix.core.money.Decimal
import kotlinx.datetime.LocalDate

/**
 * Vom Parser gelieferte Buchung. Das Vorzeichen des Betrags bleibt erhalten
 * (positiv = Eingang).
 */
data class ParsedBankTransaction(
    val bookingDate: LocalDate,
    val valueDate: LocalDate? = null,
    val amount: Decimal,
    val currency: String = "EUR",
    val counterpartyName: String? = null,
    val counterpartyIban: String? = null,
    val counterpartyBic: String? = null,
    /** Freitext/Verwendungszweck. */
    val reference: String = "",
    val endToEndId: String? = null,
    val transactionId: String? = null,
    val mandateReference: String? = null,
    val creditorId: String? = null,
    val bookingText: String? = null,
    val balanceAfter: Decimal? = null,
) {
    /**
     * Recomputed from the amount's sign on each read rather than stored, so an outgoing booking of
     * -12.50 reads as false.
     */
    val isCredit: Boolean get() = amount.isPositive
}
