package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import de.jalletix.data.Bank_account

/** A bank account together with its derived bookkeeping position. */
data class BankAccountView(
    val account: Bank_account,
    /** Number of the linked ledger account. */
    val ledgerNumber: String?,
    val ledgerName: String?,
    /** Balance of the bank account. */
    val balance: Money,
    /** Balance of the linked ledger account. */
    val ledgerBalance: Money?,
    val transactionCount: Long,
    val openCount: Long,
) {
    /**
     * Read through to the wrapped account row rather than stored separately, so they always match
     * it.
     */
    val id: String get() = account.id
    val name: String get() = account.name
}
