/*
 * Describes one sidebar entry: its label, icon, key, target route and badge.
 */
package de.jalletix.app.shell

import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SidebarKey

/**
 * badge is derived from the shell state and may return null.
 */
data class NavItemDef(
    val label: String,
    val icon: String,
    val key: SidebarKey,
    val route: Route,
    val badge: (ShellUiState) -> Int?,
)
