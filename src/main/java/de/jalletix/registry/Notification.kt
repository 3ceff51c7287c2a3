/*
 * Holds one workspace notification with a read flag and an optional route.
 */
package de.jalletix.registry

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Notification(
    val id: String,
    val workspace_id: String,
    val source: String,
    val kind: String,
    val title: String,
    val sub: String?,
    val created_at: Instant,
    val is_read: Boolean,
    val route: String?,
) {
    /**
     * Converts created_at between Instant and its stored String form.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<Instant, String>,
    )
}
