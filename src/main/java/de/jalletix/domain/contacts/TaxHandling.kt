package de.jalletix.domain.contacts

/**
 * How VAT is to be treated for a contact.
 */
enum class TaxHandling {
    /**
     * Renaming or reordering entries changes name() and ordinal(), which persisted values may rely
     * on.
     */
    STANDARD,
    REVERSE_CHARGE,
    INTRA_EU,
    EXPORT,
    PUBLIC_XRECHNUNG,
    EXEMPT,
}
