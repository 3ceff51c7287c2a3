package de.jalletix.core.money

/** Grouped VAT totals of a whole invoice. */
class TaxSummary(val entries: List<TaxSummaryEntry>) {

    /** Sum of all per-rate net bases (the invoice's Nettobetrag). */
    val totalNet: Money = entries.fold(
        entries.firstOrNull()?.let { Money.zero(it.netBasis.currency) } ?: Money.ZERO_EUR
    ) { acc, e -> acc + e.netBasis }

    /** Sum of all per-rate VAT amounts. */
    val totalVat: Money = entries.fold(
        entries.firstOrNull()?.let { Money.zero(it.vatAmount.currency) } ?: Money.ZERO_EUR
    ) { acc, e -> acc + e.vatAmount }

    /** The invoice's grand total (Rechnungsbetrag): net + VAT. */
    val grandTotal: Money get() = totalNet + totalVat

    companion object {
        val EMPTY = TaxSummary(emptyList())

        /**
         * Groups positions by their rate, sums the net bases, and derives each VAT amount from the
         * summed net basis. Rates with 0 percent are kept like any other.
         */
        fun of(lines: List<Pair<Money, VatRate>>): TaxSummary {
            // Empty input returns the shared EMPTY summary, whose totals are zero EUR.
            if (lines.isEmpty()) return EMPTY
            // Lines whose VatRate values are equal share one group. VAT is computed once on the
            // summed basis, not per line.
            val entries = lines.groupBy({ it.second }, { it.first })
                .map { (rate, nets) ->
                    val netBasis = nets.fold(Money.zero(nets.first().currency)) { acc, n -> acc + n }
                    TaxSummaryEntry(rate, netBasis, MoneyMath.vatFor(netBasis, rate))
                }
                // highest rate first
                .sortedByDescending { it.rate.percent }
            return TaxSummary(entries)
        }
    }
}
