/*
 * Holds an invoice party's required name and address, plus optional tax, contact and reference
 * fields that default to null.
 */
package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

/**
 * With kotlinx's default settings, optional fields left at null aren't written when encoding, and
 * may be absent when decoding.
 */
@Serializable
public data class Party(
    val name: String,
    val address: Address,
    val vatId: String? = null,
    val taxNumber: String? = null,
    val contact: PartyContact? = null,
    val email: String? = null,
    val leitwegId: String? = null,
    val buyerReference: String? = null,
    val registrationId: String? = null
)
