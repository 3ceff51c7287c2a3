package de.jalletix.app.screens.licensing

/** Zustand des Prompts. */
data class LicensePromptState(
    val reason: String = "",
    val keyOpen: Boolean = false,
    val keyInput: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val activated: Boolean = false,
    // App Store (nur Store-Build): Preis, Kauf-/Restore-Status, Rückmeldung.
    val price: String = "79 €",
    val storeBusy: Boolean = false,
    val info: String? = null,
)
