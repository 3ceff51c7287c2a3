package de.jalletix.domain.backup

import kotlinx.serialization.Serializable

/** Die Backup-DTOs sind @Serializable. */
@Serializable
data class BackupCounts(
    val customers: Long = 0,
    val suppliers: Long = 0,
    val salesDocuments: Long = 0,
    val incomingInvoices: Long = 0,
    val documents: Long = 0,
    val bookings: Long = 0,
    val bankTransactions: Long = 0,
    val catalogItems: Long = 0,
    val auditEvents: Long = 0,
)
