package de.jalletix.app.screens.banking

/** A selectable account: the stored id plus the label shown. */
data class AccountChoice(
    val id: String,
    val label: String,
)
