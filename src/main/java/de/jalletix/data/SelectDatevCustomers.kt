/*
 * Immutable customer record with identity, contact, address, tax, language and payment-terms
 * fields; only id, customer_number, type, country_code and language are non-null, so every other
 * field may be missing.
 */
package de.jalletix.data

data class SelectDatevCustomers(
    val id: String,
    val customer_number: String,
    val type: String,
    val company_name: String?,
    val first_name: String?,
    val last_name: String?,
    val vat_id: String?,
    val country_code: String,
    val email: String?,
    val phone: String?,
    val street: String?,
    val postal_code: String?,
    val city: String?,
    val address_line2: String?,
    val website: String?,
    val tax_number: String?,
    val language: String,
    val payment_terms_days: Long?,
)
