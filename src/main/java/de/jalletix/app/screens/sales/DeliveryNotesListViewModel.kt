package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesListItem
import de.jalletix.domain.sales.SalesListKind
import de.jalletix.domain.session.CompanySession

/**
 * The delivery-note list: rows additionally show the order, the positions and the invoice that
 * billed the note.
 */
class DeliveryNotesListViewModel(session: CompanySession) :
    SalesListViewModel(session, SalesListKind.DELIVERY_NOTES) {

    override fun mapRow(item: SalesListItem): SalesListRow =
        row(item).copy(
            referenceText = item.parentOrderNumber ?: "—",
            positionsText = item.positions ?: "",
            progressText = item.billedInNumber ?: "—",
        )
}
