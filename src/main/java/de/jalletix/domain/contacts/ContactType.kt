package de.jalletix.domain.contacts

/** Art des Kontakts: Firma oder Privatperson. */
enum class ContactType { COMPANY, PERSON }
