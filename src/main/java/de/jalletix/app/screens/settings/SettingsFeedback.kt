package de.jalletix.app.screens.settings

/** One inline result line under the settings form. */
data class SettingsFeedback(val text: String, val error: Boolean = false)
