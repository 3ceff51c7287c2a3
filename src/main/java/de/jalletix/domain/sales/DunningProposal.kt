package de.jalletix.domain.sales

import de.jalletix.data.Dunning_level_config

/** An overdue invoice with the dunning level the user would set next. */
data class DunningProposal(
    val invoice: SalesDocument,
    /** Days past the due date. */
    val overdueDays: Long,
    /** The dunning level suggested next, if any. */
    val suggestedLevel: Dunning_level_config?,
)
