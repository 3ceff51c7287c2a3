package de.jalletix.domain.tax

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class UstvaReport(
    val period: TaxPeriodKey,
    val range: DateRange,
    val basis: VatBasis,
    /** true → a UStVA for this period is not owed. */
    val notRequired: Boolean,
    val rows: List<UstvaRow>,
    val outputTaxCents: Long,
    val inputTaxCents: Long,
    /** Zahllast (positive) or Erstattung (negative). */
    val payableCents: Long,
    val dueDate: LocalDate,
    /** Vorauszahlung angerechnet. */
    val specialPrepaymentCents: Long = 0,
    /**
     * Bookkeeping-side output-tax sum for the same period. It may differ
     * by a few cents from [outputTaxCents] because of rounding; the
     * difference is exposed as [roundingDifferenceCents].
     */
    val ledgerOutputTaxCents: Long = outputTaxCents,
) {
    /**
     * A zero balance is not a refund.
     */
    val isRefund: Boolean get() = payableCents < 0
    /**
     * Zero unless a ledger sum is passed, since it defaults to outputTaxCents; e.g. 12345 reported
     * minus 12343 booked gives 2.
     */
    val roundingDifferenceCents: Long get() = outputTaxCents - ledgerOutputTaxCents
}
