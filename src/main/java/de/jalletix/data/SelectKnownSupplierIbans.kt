/*
 * Pairs a supplier's party id with a known IBAN, neither nullable.
 */
package de.jalletix.data

data class SelectKnownSupplierIbans(
    val party_id: String,
    val iban: String,
)
