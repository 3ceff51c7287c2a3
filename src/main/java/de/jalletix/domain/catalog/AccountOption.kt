/*
 * Pairs an account's id with its number and name; CSV import turns a revenue-account number into
 * its id through these.
 */
package de.jalletix.domain.catalog

data class AccountOption(val id: String, val number: String, val name: String)
