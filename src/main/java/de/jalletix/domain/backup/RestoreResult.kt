package de.jalletix.domain.backup

import java.io.File

/**
 * Outcome of a successful restore.
 */
data class RestoreResult(
    val workspaceId: String,
    val companyId: String,
    val companyName: String,
    /** Copy of the pre-restore workspace, if one was kept. */
    val keptPreviousCopy: File?,
)
