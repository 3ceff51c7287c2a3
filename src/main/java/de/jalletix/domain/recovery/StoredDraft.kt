/*
 * Serializable draft record that keeps updatedAt as a string; a missing payload decodes as empty
 * and a missing route as null.
 */
package de.jalletix.domain.recovery

import kotlinx.serialization.Serializable

@Serializable
data class StoredDraft(
    val key: String,
    val kind: String,
    val title: String,
    val updatedAt: String,
    val payload: String = "",
    val route: String? = null,
)
