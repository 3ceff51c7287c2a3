/*
 * Holds one year's VAT return periods as rows and sums their figures into yearly totals,
 * recomputed on every read.
 */
package de.jalletix.domain.tax

/**
 * Übersicht der Voranmeldungszeiträume eines Jahres.
 */
data class VatOverview(
    val year: Int,
    val type: TaxPeriodType,
    val basis: VatBasis,
    val rows: List<VatOverviewRow>,
) {
    val outputTaxCents: Long get() = rows.sumOf { it.outputTaxCents }
    val inputTaxCents: Long get() = rows.sumOf { it.inputTaxCents }
    /**
     * Adds up each row's stored balance instead of subtracting the input tax total from the output
     * tax total.
     */
    val balanceCents: Long get() = rows.sumOf { it.balanceCents }
}
