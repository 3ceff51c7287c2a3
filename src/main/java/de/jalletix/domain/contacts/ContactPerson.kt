package de.jalletix.domain.contacts

/** Ansprechpartner eines Kontakts. */
data class ContactPerson(
    val id: String,
    val ownerType: ContactKind,
    val ownerId: String,
    val name: String,
    val role: String? = null,
    val email: String? = null,
    val phone: String? = null,
)
