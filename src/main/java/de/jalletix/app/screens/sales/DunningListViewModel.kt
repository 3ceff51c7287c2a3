package de.jalletix.app.screens.sales

import de.jalletix.core.money.Money
import de.jalletix.domain.sales.SalesListItem
import de.jalletix.domain.sales.SalesListKind
import de.jalletix.domain.session.CompanySession

/**
 * Mahnungen: the MAHNUNG list, enriched with the dunning-specific columns:
 * - `overdue`            days past the due date of the overdue invoice/correction
 *                        (today minus the due date, never below 0).
 * - `outstanding`        the remaining balance the dunning is for.
 * - `dunningFee`         this dunning's own Mahngebühr; "—" for a dunning
 *                        without a fee.
 * - `dunningLevel`       the escalation level as "Mahnstufe N"; the list shows
 *                        it as a badge with the level's name.
 * - `invoice`            the number of the overdue invoice.
 */
class DunningListViewModel(
    session: CompanySession,
) : SalesListViewModel(session, SalesListKind.DUNNING) {

    /**
     * A due date 10 days back gives "10 Tage"; a due date still ahead gives "0 Tage".
     */
    override fun mapRow(item: SalesListItem): SalesListRow {
        // Days past the due date of the overdue invoice/correction; 0 when it is unknown.
        val overdueDays = item.correctsDueDate?.let {
            (today().toEpochDays() - it.toEpochDays()).coerceAtLeast(0)
        } ?: 0L
        // A missing balance is both shown and passed on as zero.
        val outstanding = item.correctsOutstanding ?: Money.zero()
        // Keeps every other column of row(item) and overrides only the dunning ones.
        return row(item).copy(
            referenceText = item.correctsNumber ?: "—",
            overdueDaysText = "$overdueDays Tage",
            levelText = "Mahnstufe ${item.dunningLevel ?: 0}",
            feeText = item.dunningFee?.takeUnless { it.isZero }?.let(::money) ?: "—",
            amountText = money(outstanding),
            // Raw amount alongside the formatted one.
            amount = outstanding,
        )
    }
}
