/*
 * Holds one company's tax settings, with an optional amount in cents.
 */
package de.jalletix.data

data class Tax_settings(
    val company_id: String,
    val dauerfristverlaengerung: Long,
    val sondervorauszahlung_cents: Long?,
    val datev_festschreibung: Long,
)
