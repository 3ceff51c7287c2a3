package de.jalletix.domain.tax

/** Zeile der Voranmeldungs-Liste: eine Periode mit den wichtigsten Zahlen. */
data class VatOverviewRow(
    val period: TaxPeriodKey,
    val outputTaxCents: Long,
    val inputTaxCents: Long,
    val balanceCents: Long,
    val status: TaxPeriodStatus,
)
