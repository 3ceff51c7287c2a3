/*
 * Immutable record of an id, a label and a reason string.
 */
package de.jalletix.domain.contacts

data class DuplicateCandidate(val id: String, val label: String, val reason: String)
