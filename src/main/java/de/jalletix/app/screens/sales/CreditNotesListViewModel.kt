package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesListItem
import de.jalletix.domain.sales.SalesListKind
import de.jalletix.domain.session.CompanySession

/**
 * The credit-note list: rows additionally show the corrected invoice and the correction reason.
 */
class CreditNotesListViewModel(session: CompanySession) :
    SalesListViewModel(session, SalesListKind.CREDIT_NOTES) {

    override fun mapRow(item: SalesListItem): SalesListRow =
        row(item).copy(
            referenceText = item.correctsNumber ?: "—",
            reasonText = item.reason ?: "—",
        )
}
