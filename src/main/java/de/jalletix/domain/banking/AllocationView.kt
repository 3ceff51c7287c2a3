package de.jalletix.domain.banking

import de.jalletix.data.Reconciliation_allocation

/** A reconciliation allocation enriched for display. */
data class AllocationView(
    val allocation: Reconciliation_allocation,
    /** Display label of the allocation. */
    val label: String,
    /** The bank transaction's booking text, if any. */
    val bookingText: String?,
) {
    /**
     * Active until reversed_at is set; a reversed allocation still exists and can be shown.
     */
    val active: Boolean get() = allocation.reversed_at == null
}
