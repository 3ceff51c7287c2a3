package de.jalletix.domain.accounting

import de.jalletix.core.money.Money
import de.jalletix.data.Account

/** An account plus its current balance. */
data class AccountBalanceRow(
    val account: Account,
    val balance: Money,
    /** Number of postings on this account; an account with postings cannot be deactivated. */
    val postingCount: Long,
) {
    /** True when the account has booked postings and may not be deactivated. */
    val isUsed: Boolean get() = postingCount > 0L

    /** Custom label when set, otherwise the account name. */
    val displayName: String get() = account.custom_label?.takeIf { it.isNotBlank() } ?: account.name
}
