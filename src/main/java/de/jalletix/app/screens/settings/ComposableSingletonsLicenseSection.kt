/*
 * Stores one composable lambda: a value row with restore steps for a new Mac, flagged last so it
 * closes its card.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val licenseMacRow: @Composable (ColumnScope.() -> Unit) = {
    SettingsValueRow(
        label = "Auf dem neuen Mac",
        value = "JalleTix aus dem App Store laden, mit derselben Apple-ID angemeldet „Käufe wiederherstellen“ wählen und die Datensicherung wiederherstellen.",
        last = true,
    )
}
