package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

/** Contact person of a party (BG-6 / BG-9); every field may be missing. */
@Serializable
data class PartyContact(
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
)
