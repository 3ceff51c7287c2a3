package de.jalletix.app.screens.settings

/** One inline result line under the settings form. */
internal data class SettingsFeedback(val text: String, val error: Boolean = false)
