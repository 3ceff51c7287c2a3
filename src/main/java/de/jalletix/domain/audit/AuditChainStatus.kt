package de.jalletix.domain.audit

/**
 * Ergebnis einer vollständigen Prüfung der Audit-Hashkette.
 *
 * @property brokenAtSequence Sequenz des ersten Bruchs
 * @property eventCount geprüfte Events
 * @property lastHash Hash des letzten Events
 * @property anchorMatches Ergebnis des Abgleichs gegen den externen Anchor-Speicher
 */
data class AuditChainStatus(
    val valid: Boolean,
    val brokenAtSequence: Long?,
    val reason: String?,
    val eventCount: Long,
    val lastHash: String?,
    val anchorMatches: Boolean?,
)
