package de.jalletix.domain.sales

/**
 * Named keys for [de.jalletix.data.Customer.tax_handling]. Persisted branching uses these
 * keys, never a translated label.
 */
object CustomerTaxHandling {
    /**
     * These keys are persisted, so changing a value orphans every stored row that holds the old
     * key.
     */
    const val STANDARD: String = "STANDARD"
    const val REVERSE_CHARGE: String = "REVERSE_CHARGE"
    const val INTRA_EU: String = "INTRA_EU"
    const val EXPORT: String = "EXPORT"
    const val EXEMPT: String = "EXEMPT"
}
