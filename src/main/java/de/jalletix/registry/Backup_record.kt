/*
 * Describes one stored backup: its file, workspace, size, checksum and optional verification
 * outcome, with timestamps held as Instant.
 */
package de.jalletix.registry

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Backup_record(
    val id: String,
    val workspace_id: String,
    val company_id: String?,
    val company_name: String,
    val file_path: String,
    val created_at: Instant,
    val size_bytes: Long,
    val kind: String,
    val app_version: String,
    val schema_version: Long,
    val sha256: String,
    val last_verified_at: Instant?,
    val verify_status: String?,
) {
    /**
     * Supplies the adapters that convert both Instant columns to and from their stored String
     * form.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<Instant, String>,
        val last_verified_atAdapter: ColumnAdapter<Instant, String>,
    )
}
