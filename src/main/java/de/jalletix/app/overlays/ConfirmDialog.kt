/*
 * Shows a modal confirmation prompt with a title, a message and a right-aligned Cancel/Confirm
 * button row, all styled from the theme. Visibility is not held here, so the caller decides when
 * to hide the dialog in either callback.
 */
package de.jalletix.app.overlays

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/** Generischer Bestaetigungs-Dialog. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancelLabel: String = "Abbrechen",
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    // Modal gets the same onDismiss as the Cancel button, so any dismissal it reports is handled
    // like Cancel.
    Modal(onDismiss = onDismiss, width = 420.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText(
                text = title,
                style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
            )
            BasicText(
                text = message,
                style = typography.body.copy(color = colors.text2),
            )
            // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp
            // between them, leaving Cancel to the left of Confirm.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                SecondaryButton(label = cancelLabel, onClick = onDismiss)
                PrimaryButton(label = confirmLabel, onClick = onConfirm)
            }
        }
    }
}
