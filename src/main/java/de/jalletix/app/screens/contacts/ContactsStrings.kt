package de.jalletix.app.screens.contacts

/** Active contact/supplier strings. */
val ContactsStrings: ContactsStringsSpec = DeContactsStrings
