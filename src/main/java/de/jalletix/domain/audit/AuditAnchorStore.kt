package de.jalletix.domain.audit

/**
 * Speicherort für den Chain-Anchor außerhalb der Datenbank.
 */
interface AuditAnchorStore {
    /** `null`, wenn noch nichts geschrieben wurde. */
    fun read(): AuditChainAnchor?
    fun write(anchor: AuditChainAnchor)
}
