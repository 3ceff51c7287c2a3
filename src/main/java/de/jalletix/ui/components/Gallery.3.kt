package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdTheme

// The ButtonsGallery composable lays out the sample buttons in a column of two rows.
@Composable
private fun ButtonsGallery() {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shortcuts come from RdTheme.platform rather than fixed values, so these samples show
            // whatever the current platform defines.
            PrimaryButton("Neue Rechnung", onClick = {}, icon = "add", shortcut = RdTheme.platform.shortcuts.new)
            SecondaryButton("Vorschau", onClick = {}, icon = "print", shortcut = RdTheme.platform.shortcuts.print)
            DashedButton("Position", onClick = {})
            // Every click handler here is an empty lambda, so the gallery shows appearance only.
            RdIconButton("dock_to_right", {}, "Seitenleiste ein- oder ausblenden")
            RdIconButton("notifications", {}, "Benachrichtigungen", hasNotification = true)
        }
        // This row shows variants of the buttons above: a small size and a disabled state.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PrimaryButton("Klein", onClick = {}, size =RdButtonSize.Small)
            SecondaryButton("Deaktiviert", onClick = {}, enabled = false)
        }
    }
}
