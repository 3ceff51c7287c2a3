package de.jalletix.domain.accounting

import de.jalletix.core.money.Money
import de.jalletix.data.Open_item
import kotlinx.datetime.LocalDate

/**
 * Eine Zeile der Liste offener Posten.
 */
data class OpenItemRow(
    val item: Open_item,
    val documentNumber: String,
    val issueDate: LocalDate?,
    val partnerName: String,
    val outstanding: Money,
    /** Tage über Fälligkeit. */
    val daysOverdue: Int,
) {
    /** Der Beleg, zu dem der Posten gehört. */
    val sourceRoute: OpenItemSource
        get() = item.sales_document_id?.let { OpenItemSource.SalesDocument(it) }
            ?: item.incoming_invoice_id?.let { OpenItemSource.IncomingInvoice(it) }
            ?: OpenItemSource.CustomerCredit(item.party_id)
}
