package de.jalletix.app.screens.accounting

/** Form state for creating an account. */
data class CreateAccountFormState(
    val number: String = "",
    val name: String = "",
    val accountType: String = "EXPENSE",
    val error: String? = null,
)
