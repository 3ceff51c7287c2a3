/*
 * Writes a symbol for each navigator route into the preferences, skipping routes with no symbol.
 */
package de.jalletix.app

import androidx.compose.runtime.snapshotFlow
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.overlays.symbolForRoute
import de.jalletix.domain.settings.AppPreferences

/**
 * Gemerkten Arbeitsbereich bei jedem Routenwechsel des Navigators fortschreiben.
 */
internal suspend fun saveLastRoute(
    navigator: Navigator,
    prefs: AppPreferences,
) {
    // Emits only when the route changes, and never returns until the calling coroutine is
    // cancelled.
    snapshotFlow { navigator.current }.collect { route ->
        symbolForRoute(route)?.let { prefs.lastRoute = it }
    }
}
