/*
 * Postal address of a stored contact, identified by its id.
 */
package de.jalletix.domain.contacts

data class Address(
    val id: String,
    val street: String,
    val addressLine2: String? = null,
    val postalCode: String,
    val city: String,
    val countryCode: String = "DE",
)
