package de.jalletix.domain.contacts

import de.jalletix.data.Contact_person

/** Kontaktpersonen mappen: `owner_type` trägt den ContactKind-Namen. */
private fun Contact_person.toDomain() =
    ContactPerson(
        id = id,
        ownerType = ContactKind.valueOf(owner_type),
        ownerId = owner_id,
        name = name,
        role = role,
        email = email,
        phone = phone,
    )

/**
 * Maps a database tag row to the domain Tag, renaming company_id to companyId.
 */
private fun de.jalletix.data.Tag.toDomain() = Tag(id = id, companyId = company_id, name = name)
