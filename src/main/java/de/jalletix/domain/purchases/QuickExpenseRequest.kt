package de.jalletix.domain.purchases

import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate

import kotlinx.datetime.LocalDate

/**
 * Eine Schnellerfassung einer Eingangsbuchung mit Brutto-Betrag und USt-Satz.
 * [documentId] ordnet optional einen Beleg zu, [notes] ist ein freier Kommentar.
 */
data class QuickExpenseRequest(
    val date: LocalDate,
    val merchant: String?,
    val description: String?,
    val gross: Money,
    val vatRate: VatRate,
    val paymentMethod: PaymentMethod,
    val paymentAccountId: String?,
    val categoryAccountId: String?, // Aufwandskonto; optional
    val documentId: String? = null, // angehängter Beleg (optional)
    val notes: String? = null,
)
