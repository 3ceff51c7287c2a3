package de.jalletix.app.screens.banking

import de.jalletix.core.error.AppError

/** Create / edit dialog state; null when closed. */
data class AccountFormState(
    val editingId: String? = null,
    val name: String = "",
    val bankName: String = "",
    val iban: String = "",
    val bic: String = "",
    val openingBalance: String = "0,00",
    val openingDate: String = "",
    val ledgerAccountId: String? = null,
    val error: AppError? = null,
)
