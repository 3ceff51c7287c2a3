/*
 * Maps each quote item to the shared base row, adding the quote's validity date as its secondary
 * date.
 */
package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesListItem
import de.jalletix.domain.sales.SalesListKind
import de.jalletix.domain.session.CompanySession

/**
 * The quote list: rows additionally show the validity date.
 */
class QuotesListViewModel(session: CompanySession) :
    SalesListViewModel(session, SalesListKind.QUOTES) {

    override fun mapRow(item: SalesListItem): SalesListRow =
        row(item).copy(
            secondaryDate = date(item.validUntil),
        )
}
