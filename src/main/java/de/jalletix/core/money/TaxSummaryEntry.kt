package de.jalletix.core.money

/** One VAT rate group: the net basis of a single rate and the VAT it produces. */
data class TaxSummaryEntry(
    val rate: VatRate,
    val netBasis: Money,
    val vatAmount: Money,
) {
    /** Net basis + VAT of this group. */
    val grossAmount: Money get() = netBasis + vatAmount
}
