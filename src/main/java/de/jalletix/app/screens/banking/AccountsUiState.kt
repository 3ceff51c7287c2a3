/*
 * Holds the accounts screen's state: bank accounts, their total, ledger account choices and any
 * open form.
 */
package de.jalletix.app.screens.banking

import de.jalletix.core.money.Money
import de.jalletix.domain.banking.BankAccountView
import de.jalletix.domain.banking.LedgerAccountOption

/**
 * The defaults give an empty screen with a zero total.
 */
data class AccountsUiState(
    val accounts: List<BankAccountView> = emptyList(),
    val total: Money = Money.zero(),
    val ledgerOptions: List<LedgerAccountOption> = emptyList(),
    val form: AccountFormState? = null,
)
