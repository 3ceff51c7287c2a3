package de.jalletix.domain.audit

/** Snapshot des Chain-Zustands an einer exakten (Anzahl, letzter Hash)-Position. */
data class AuditChainAnchor(
    val eventCount: Long,
    val lastSequence: Long,
    val lastHash: String?,
)
