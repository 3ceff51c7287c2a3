/*
 * Holds one postal address record, where only the second address line may be null.
 */
package de.jalletix.data

data class Address(
    val id: String,
    val street: String,
    val address_line2: String?,
    val postal_code: String,
    val city: String,
    val country_code: String
)
