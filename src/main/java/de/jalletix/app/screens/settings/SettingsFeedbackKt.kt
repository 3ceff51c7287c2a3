/*
 * Renders the settings form's inline feedback and its save row. AppError.asFeedback joins the
 * non-blank what, why and action texts, each passed through tr, into one error SettingsFeedback,
 * which FeedbackLine shows as a banner. SettingsSaveRow ties the save and discard buttons and the
 * save shortcut to one dirty flag.
 */
@file:JvmName("SettingsFeedbackKt")

package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.error.AppError
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.i18n.tr

/** Maps a domain [AppError] onto the inline settings message. */
internal fun AppError.asFeedback() = SettingsFeedback(
    listOf(what, why, action).filter(String::isNotBlank).joinToString(" ") { tr(it) },
    error = true,
)

@Composable
internal fun FeedbackLine(feedback: SettingsFeedback?, modifier: Modifier = Modifier) {
    // A null feedback means there is no message, so nothing is composed.
    if (feedback == null) return
    // Only the error flag picks the variant: true gives an Error banner, false a Success banner.
    Banner(
        message = feedback.text,
        variant = if (feedback.error) RdBannerVariant.Error else RdBannerVariant.Success,
        modifier = modifier,
    )
}

/**
 * The save row: primary + secondary button, both enabled only while [dirty].
 */
@Composable
internal fun SettingsSaveRow(
    dirty: Boolean,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    saveLabel: String = "Änderungen speichern",
) {
    // The save shortcut is only bound while there is something to save.
    RegisterShortcuts(onSave = onSave.takeIf { dirty })
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both buttons share the dirty flag, so with no unsaved changes neither can fire, just as
        // the shortcut above stays unbound.
        SettingsPrimary(saveLabel, onSave, enabled = dirty)
        SettingsSecondary("Verwerfen", onDiscard, enabled = dirty)
    }
}
