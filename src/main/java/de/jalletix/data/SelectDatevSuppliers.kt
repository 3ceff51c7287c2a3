/*
 * Immutable record of one supplier's identity, contact, address, tax and bank details; only id,
 * supplier_number, name and country_code are non-null.
 */
package de.jalletix.data

data class SelectDatevSuppliers(
    val id: String,
    val supplier_number: String,
    val name: String,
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
    val iban: String?,
    val bic: String?,
    val bank_name: String?,
    val payment_terms_days: Long?,
)
