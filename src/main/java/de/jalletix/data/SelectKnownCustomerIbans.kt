/*
 * Pairs a party id with an IBAN, both non-null strings.
 */
package de.jalletix.data

data class SelectKnownCustomerIbans(
    val party_id: String,
    val iban: String,
)
