package de.jalletix.domain.tax

/**
 * copy() that changes outputTaxCents keeps the old ledgerOutputTaxCents, because the default
 * applies only at construction.
 */
data class UstvaFigures(
    val rows: List<UstvaRow>,
    val outputTaxCents: Long, // sum of output tax
    val inputTaxCents: Long, // sum of Vorsteuer
    /** Output VAT to reconcile against the ledger; defaults to [outputTaxCents]. */
    val ledgerOutputTaxCents: Long = outputTaxCents,
) {
    val payableCents: Long // positive = owed to tax office, negative = refund
        get() = outputTaxCents - inputTaxCents
}
