package de.jalletix.app.screens.onboarding

// ---------------------------------------------------------------------------
// Constants
// ---------------------------------------------------------------------------

val LEGAL_FORMS: List<Pair<String, String>> = listOf(
    "Einzelunt." to "Einzelunternehmen",
    "Freiberuf" to "Freiberufler",
    "GbR" to "GbR",
    "UG" to "UG (haftungsbeschränkt)",
    "GmbH" to "GmbH",
)

val PAYMENT_TERMS: List<Int> = listOf(7, 14, 30)

/**
 * Being const, this value is inlined wherever it is used, so dependent modules must recompile
 * after any change.
 */
const val ONBOARDING_STEP_COUNT = 6
