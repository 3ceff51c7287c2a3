/*
 * State of the data settings section: archive path, optional busy text, feedback.
 */
package de.jalletix.app.screens.settings

data class DataSectionState(
    val archivePath: String = "",
    val busy: String? = null,
    val feedback: SettingsFeedback? = null,
)
