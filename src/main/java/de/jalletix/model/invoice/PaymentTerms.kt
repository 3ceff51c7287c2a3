package de.jalletix.model.invoice

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.DecimalSerializer
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Zahlungsbedingungen des Rechnungstellers.
 *
 * Jedes Feld einzeln setzbar. `discountPercent` ist [Decimal].
 *
 * @property description Freitext zu den Zahlungsbedingungen.
 * @property dueDate Fälligkeitsdatum der Zahlung.
 * @property iban Bankverbindung-IBAN des Rechnungstellers.
 * @property bic BIC der Bank.
 * @property discountPercent Skonto-Satz in Prozent.
 * @property discountDays Frist für den Skonto-Abzug in Tagen.
 */
@Serializable
public data class PaymentTerms(
    val description: String? = null,
    val dueDate: LocalDate? = null,
    val iban: String? = null,
    val bic: String? = null,
    @Serializable(with = DecimalSerializer::class) val discountPercent: Decimal? = null,
    val discountDays: Int? = null,
)
