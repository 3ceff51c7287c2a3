package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/** Filter for the transaction list. */
data class TransactionFilter(
    val accountId: String? = null,
    /** Transaction status, or null for "all". */
    val status: String? = null,
    /** Only transactions still needing a decision. */
    val openOnly: Boolean = false,
    /** Start date of the open-work window, used together with [openOnly]. */
    val openOrSince: LocalDate? = null,
    val fromDate: LocalDate? = null,
    val toDate: LocalDate? = null,
    val minAmount: Money? = null,
    val maxAmount: Money? = null,
    val text: String? = null,
)
