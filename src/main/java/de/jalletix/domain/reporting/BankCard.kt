package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

/**
 * The bank part of the liquidity card: the balance of each account plus their total,
 * the last import and the number of unmatched items.
 */
data class BankCard(
    val accounts: List<BankAccountBalance>,
    /** Sum of all accounts' balances, in cents. */
    val totalCents: Long,
    val lastImportFormat: String?,
    val lastImportDate: LocalDate?,
    val unmatchedCount: Long,
)
