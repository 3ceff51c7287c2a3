package de.jalletix.domain.reporting

/** A tax kind, labelled for the selector. */
data class TaxType(val key: String, val label: String)
