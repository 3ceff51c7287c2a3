/*
 * Tells customer and supplier records apart in shared contact tables.
 */
package de.jalletix.domain.contacts

enum class ContactKind { CUSTOMER, SUPPLIER }
