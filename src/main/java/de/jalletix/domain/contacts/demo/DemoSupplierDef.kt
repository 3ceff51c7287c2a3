/*
 * Plain value type that holds the string fields defining one demo supplier record.
 */
package de.jalletix.domain.contacts.demo

internal data class DemoSupplierDef(
    val number: String,
    val name: String,
    val city: String,
    val postalCode: String,
    val countryCode: String,
    val vatId: String,
    val expenseAccountNumber: String,
)
