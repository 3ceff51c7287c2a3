/*
 * Maps each order item to a list row showing its source number and how much of its grand total is
 * invoiced, both as a label and as a bar fraction clamped to 0..1.
 */
package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesListItem
import de.jalletix.domain.sales.SalesListKind
import de.jalletix.domain.session.CompanySession

/**
 * The order list: each row shows the source number and how much of the order has been invoiced.
 */
class OrdersListViewModel(session: CompanySession) :
    SalesListViewModel(session, SalesListKind.ORDERS) {

    override fun mapRow(item: SalesListItem): SalesListRow {
        // A zero grand total gives fraction 0, so such an order reads as not yet invoiced.
        val fraction = if (item.grandTotal.isZero) {
            0f
        } else {
            val invoiced = item.invoiced.amount.toPlainString().toDoubleOrNull() ?: 0.0
            val total = item.grandTotal.amount.toPlainString().toDoubleOrNull()?.takeIf { it != 0.0 } ?: 1.0
            (invoiced / total).toFloat()
        }
        val label = when {
            fraction >= 1f -> "Vollständig berechnet"
            // Example: 250 invoiced of 1000 gives 0.25, shown as 25 %; labels use the unclamped
            // fraction, so anything at or above 1 reads as fully invoiced.
            fraction > 0f -> "Teilberechnet · ${(fraction * 100).toInt()} %"
            else -> "Noch nicht berechnet"
        }
        return row(item).copy(
            referenceText = item.sourceNumber ?: "—",
            progressText = label,
            progressFraction = fraction.coerceIn(0f, 1f),
        )
    }
}
