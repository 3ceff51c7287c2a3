package de.jalletix.app.overlays

import de.jalletix.domain.notifications.AppNotification

/** Inbox snapshot of the notifications. */
data class NotificationsState(val items: List<AppNotification> = emptyList()) {
    /**
     * Counted fresh on every read, so it always matches items; zero when empty.
     */
    val unread: Int get() = items.count { !it.isRead }
}
