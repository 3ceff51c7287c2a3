/*
 * Holds the notification panel's inbox in a StateFlow, reloading it at creation, on data changes
 * and after each read action; each reload replaces the whole NotificationsState with the service's
 * current list.
 */
package de.jalletix.app.overlays

import androidx.lifecycle.ViewModel
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.domain.notifications.AppNotification
import de.jalletix.domain.notifications.NotificationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Backs the notification panel. */
class NotificationsViewModel(private val service: NotificationService) : ViewModel() {
    private val _state = MutableStateFlow(NotificationsState())
    val state: StateFlow<NotificationsState> = _state.asStateFlow()

    init {
        refresh()
        reloadOnDataChange { refresh() }
    }

    fun refresh() {
        // Failures here are ignored so the list below still loads.
        runCatching { service.refreshTasks() }
        // A failing list() shows an empty inbox instead of throwing.
        _state.value = NotificationsState(runCatching { service.list() }.getOrDefault(emptyList()))
    }

    fun open(n: AppNotification) {
        // Not wrapped: if markRead throws, the caller gets the exception and no refresh runs.
        service.markRead(n.id)
        refresh()
    }

    fun markAllRead() {
        service.markAllRead()
        refresh()
    }
}
