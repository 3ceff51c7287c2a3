package de.jalletix.domain.contacts

import de.jalletix.core.money.Money

/**
 * Kennzahlen eines Kunden: Nettoumsatz eines Jahres, offener Posten,
 * durchschnittliche Zahlungsdauer in Tagen.
 */
data class CustomerKpis(
    val revenueNet: Money,
    val open: Money,
    val avgPaymentDays: Int?,
)
