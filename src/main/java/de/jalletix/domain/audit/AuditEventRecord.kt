package de.jalletix.domain.audit

/** Tail-Ausschnitt des Audit-Logs. */
data class AuditEventRecord(
    val id: String,
    val sequence: Long,
    val auditHash: String,
)
