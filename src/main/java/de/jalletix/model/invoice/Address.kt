package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

/**
 * A simple, structured postal address.
 */
@Serializable
data class Address(
    val street: String,
    val postalCode: String,
    val city: String,
    val countryCode: String,
    val addressLine2: String? = null
)
