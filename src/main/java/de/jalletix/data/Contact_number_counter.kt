/*
 * Pairs a company id and kind with the next number value.
 */
package de.jalletix.data

data class Contact_number_counter(
    val company_id: String,
    val kind: String,
    val next_number: Long
)
