package de.jalletix.domain.audit

import kotlin.time.Instant

/** One audit event as the history view shows it, with German labels for operation and entity type. */
data class AuditRow(
    val sequence: Long,
    val timestamp: Instant,
    val profile: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val operationLabel: String,
    val entityLabel: String,
    val metadataJson: String?,
    val auditHash: String,
)
