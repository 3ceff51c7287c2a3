package de.jalletix.app.screens.settings

import de.jalletix.app.navigation.SettingsSection

/** A navigation entry in the settings screen. */
data class SettingsNavItem(
    val section: SettingsSection,
    val icon: String,
    val label: String,
)
