package de.jalletix.domain.contacts

/** A company-wide label that can be attached to customers and suppliers. */
data class Tag(val id: String, val name: String)
