package de.jalletix.data

/**
 * Der Zusammenfassungspunkt der Audit-Hash-Kette.
 */
data class Audit_chain_head(
    val id: Long,
    val event_count: Long,
    val last_sequence: Long,
    val last_hash: String?
)
