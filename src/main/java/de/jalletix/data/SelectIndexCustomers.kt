/*
 * Customer record in which only id and customer_number are required; every name, contact, tax and
 * address field may be null.
 */
package de.jalletix.data

data class SelectIndexCustomers (
      val id: String,
      val customer_number: String,
      val company_name: String?,
      val first_name: String?,
      val last_name: String?,
      val email: String?,
      val phone: String?,
      val vat_id: String?,
      val tax_number: String?,
      val leitweg_id: String?,
      val notes: String?,
      val street: String?,
      val postal_code: String?,
      val city: String?,
)
