/*
 * Holds a contact person's name and optional role, email and phone, without the id and owner
 * fields that ContactPerson carries.
 */
package de.jalletix.domain.contacts

data class ContactPersonInput(
    val name: String,
    val role: String? = null,
    val email: String? = null,
    val phone: String? = null,
)
