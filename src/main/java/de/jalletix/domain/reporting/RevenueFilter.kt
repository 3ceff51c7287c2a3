package de.jalletix.domain.reporting

/** Optionale Umsatz-Filter (Kunde / Steuerart-Key). */
data class RevenueFilter(val customerId: String? = null, val taxTypeKey: String? = null)
