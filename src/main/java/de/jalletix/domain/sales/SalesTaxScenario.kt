package de.jalletix.domain.sales

/**
 * The sales tax scenarios of a document.
 */
enum class SalesTaxScenario {
    /**
     * Declaration order fixes ordinal values and the order of entries.
     */
    STANDARD,
    KLEINUNTERNEHMER,
    REVERSE_CHARGE_13B,
    INTRA_EU,
    EXPORT,
    EXEMPT,
}
