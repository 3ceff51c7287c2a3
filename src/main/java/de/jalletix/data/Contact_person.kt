/*
 * Named contact with nullable role, email and phone, tied to an owner.
 */
package de.jalletix.data

data class Contact_person(
    val id: String,
    val owner_type: String,
    val owner_id: String,
    val name: String,
    val role: String?,
    val email: String?,
    val phone: String?
)
