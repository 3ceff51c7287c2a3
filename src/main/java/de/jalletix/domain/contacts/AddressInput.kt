/*
 * Address fields as entered, before the record has an id.
 */
package de.jalletix.domain.contacts

data class AddressInput(
    val street: String,
    val addressLine2: String? = null,
    val postalCode: String,
    val city: String,
    val countryCode: String = "DE",
)
