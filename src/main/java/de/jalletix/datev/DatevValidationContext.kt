package de.jalletix.datev

/**
 * Optionaler Prüfkontext mit bekannten Konten [knownAccounts] und
 * Personenkonten [personAccounts]; beide dürfen fehlen.
 */
data class DatevValidationContext(
    val knownAccounts: Set<String>? = null,
    val personAccounts: Set<String>? = null
)
