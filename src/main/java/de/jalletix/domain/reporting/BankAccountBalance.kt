/*
 * Pairs an account's name, optional bank and IBAN with its balance in cents.
 */
package de.jalletix.domain.reporting

data class BankAccountBalance(
    val name: String,
    val bankName: String?,
    val iban: String,
    val balanceCents: Long
)
