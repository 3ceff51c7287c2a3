package de.jalletix.domain.notifications

import kotlin.time.Instant

/**
 * In-App-Mitteilung.
 */
data class AppNotification(
    val id: String,
    val source: String,
    val kind: NotificationKind,
    val title: String,
    val sub: String?,
    val createdAt: Instant,
    val isRead: Boolean,
    val route: String?,
)
