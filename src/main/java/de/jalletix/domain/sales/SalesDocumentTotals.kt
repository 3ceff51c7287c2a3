/*
 * Groups a sales document's lines, per-rate tax rows and its net, tax and gross totals.
 */
package de.jalletix.domain.sales

import de.jalletix.core.money.Money

data class SalesDocumentTotals(
    val lines: List<SalesLine>,
    val taxSummary: List<SalesTaxSummaryRow>,
    val subtotalNet: Money,
    val taxTotal: Money,
    val grandTotal: Money,
)
