package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/** Input for creating or editing a bank account. */
data class BankAccountInput(
    val name: String,
    val bankName: String?,
    val iban: String,
    val bic: String?,
    val openingBalance: Money,
    val openingBalanceDate: LocalDate,
    /** Ledger account this bank account posts through. */
    val ledgerAccountId: String? = null,
)
