/*
 * Immutable draft record in which subtitle and target may be null and updatedAt is an Instant.
 */
package de.jalletix.domain.recovery

import kotlin.time.Instant

data class RecoverableDraft(
    val source: String,
    val id: String,
    val title: String,
    val subtitle: String?,
    val updatedAt: Instant,
    val target: String?,
)
