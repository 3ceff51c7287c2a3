/*
 * Prices the item lines of a sales document, groups them into VAT buckets and returns the lines,
 * the tax summary rows and the document totals. Each item line is first reduced by its own
 * discounts and then by the optional document discount. Its rate is then fixed by the scenario,
 * and the lines are grouped by category, rate and tax code. Each bucket's VAT comes from
 * TaxSummary and is spread back over the bucket's lines. Non-item lines are added afterwards with
 * zero amounts.
 */
package de.jalletix.domain.sales

import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneyMath
import de.jalletix.core.money.TaxSummary
import de.jalletix.core.money.VatRate

/**
 * Computes sales line amounts, the VAT summary per tax group and the document totals
 * from editable line inputs and the document's tax scenario.
 */
object SalesLineCalculator {
    fun compute(
        inputs: List<SalesLineInput>,
        scenario: SalesTaxScenario,
        documentDiscountPercent: Decimal? = null,
        currency: CurrencyCode = CurrencyCode.EUR,
        notices: (TaxNotice) -> String = { it.defaultText },
    ): SalesDocumentTotals {
        // Holds an item line's discounted net, its effective rate and the scenario's treatment, so
        // grouping and allocation need not recompute them.
        data class Priced(
            val input: SalesLineInput,
            val net: Money,
            val rate: VatRate,
            val treatment: LineTaxTreatment,
        )

        // When the scenario forces a zero rate, it overrides every line's own rate.
        val forceRate = if (SalesTaxScenarioResolver.forcesZeroRate(scenario)) VatRate.ZERO else null
        // Turns a percentage into a multiplier, so 10 becomes 1 − 0.1 = 0.9. A null or zero
        // discount yields null, and nets stay unscaled.
        val docDiscount =
            documentDiscountPercent
                ?.takeIf { !it.isZero }
                ?.let { Decimal.ONE - it.divide(Decimal.HUNDRED, 6) }
        val priced =
            inputs
                .filter { it.lineType == SalesLineType.ITEM }
                .map { input ->
                    val base = MoneyMath.lineNet(input.quantity, input.unitPrice, input.discountPercent, input.discountAmount)
                    val net = if (docDiscount != null) base * docDiscount else base
                    val rate = forceRate ?: input.vatRate
                    Priced(input, net, rate, SalesTaxScenarioResolver.treatmentFor(scenario, input.itemKind, rate))
                }
        // Notice, tax code and exemption reason for a bucket are read from its first line, so
        // lines sharing this key are assumed to agree on them.
        val groups = priced.groupBy { Triple(it.treatment.category, it.rate, it.treatment.taxCode) }
        val lines = mutableListOf<SalesLine>()
        val rows = mutableListOf<SalesTaxSummaryRow>()
        var totalNet = Money.zero(currency)
        var totalVat = Money.zero(currency)
        for ((key, group) in groups) {
            val (category, rate, _) = key
            // single() throws unless the summary has exactly one entry, which the code relies on
            // because the whole group shares one rate.
            val summary = TaxSummary.of(group.map { it.net to it.rate }).entries.single()
            val bucketNet = summary.netBasis
            val bucketVat = summary.vatAmount
            totalNet = totalNet + bucketNet
            totalVat = totalVat + bucketVat
            val notice = group.first().treatment.notice
            rows +=
                SalesTaxSummaryRow(
                    category,
                    rate,
                    bucketNet,
                    bucketVat,
                    notice?.let(notices),
                    taxCode = group.first().treatment.taxCode,
                    exemptionReasonCode = group.first().treatment.exemptionReasonCode,
                )
            // Group VAT is split by net share; the last line takes the rounding remainder.
            var allocated = Money.zero(currency)
            // With bucket nets 20 and 10 and bucket VAT 5.70, the first line gets 5.70 × 2/3 =
            // 3.80 and the last gets 5.70 − 3.80 = 1.90, so line VAT sums to the bucket VAT. If
            // the bucket net is zero, the last line takes all of the bucket VAT.
            group.forEachIndexed { idx, p ->
                val vat =
                    if (idx == group.lastIndex) {
                        bucketVat - allocated
                    } else if (bucketNet.isZero) {
                        Money.zero(currency)
                    } else {
                        (bucketVat * p.net.amount.divide(bucketNet.amount, 10)).also { allocated += it }
                    }
                lines +=
                    SalesLine(
                        p.input.id,
                        p.input.position,
                        p.input.catalogItemId,
                        p.input.lineType,
                        p.input.name,
                        p.input.description,
                        p.input.quantity,
                        p.input.unitCode,
                        p.input.unitPrice,
                        p.input.discountPercent,
                        p.input.discountAmount,
                        p.net,
                        category,
                        rate,
                        vat,
                        p.net + vat,
                        p.input.itemKind,
                    )
            }
        }
        // Non-item lines get zero amounts and no category or rate, and they add nothing to the
        // totals.
        lines +=
            inputs.filter { it.lineType != SalesLineType.ITEM }.map { input ->
                SalesLine(input.id, input.position, input.catalogItemId, input.lineType, input.name, input.description,
                    input.quantity, input.unitCode, input.unitPrice, net = Money.zero(currency),
                    vatCategory = null, vatRate = null, taxAmount = Money.zero(currency),
                    gross = Money.zero(currency))
            }
        // Line order follows position across both lists, and rows run from highest rate down, with
        // category ordinal breaking ties.
        return SalesDocumentTotals(
            lines.sortedBy { it.position },
            rows.sortedWith(compareByDescending<SalesTaxSummaryRow> { it.vatRate.percent }.thenBy { it.vatCategory.ordinal }),
            totalNet,
            totalVat,
            totalNet + totalVat,
        )
    }
}
