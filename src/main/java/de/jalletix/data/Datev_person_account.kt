package de.jalletix.data

/**
 * Individuelles Personenkonto-Mapping: ordnet einer Person (party_type, party_id)
 * eines Mandanten eine Kontonummer zu.
 */
data class Datev_person_account(
    val company_id: String,
    val party_type: String,
    val party_id: String,
    val account_number: String,
)
