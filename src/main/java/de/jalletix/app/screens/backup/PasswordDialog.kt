package de.jalletix.app.screens.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Modal that asks for a backup password: a secondary "cancel" next to a
 * primary confirm, under a short explanation.
 *
 * @param confirm whether the password is being created ([true] → must be
 *   typed twice and be at least 8 characters long) or only entered
 * @param error an error raised by the last attempt, shown below the fields
 *   in the red tone
 * @param onConfirm receives the password as a CHAR ARRAY, never a String
 */
@Composable
fun PasswordDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: (CharArray) -> Unit,
    onDismiss: () -> Unit,
    confirm: Boolean = false,
    error: String? = null,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    var pw by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // Validation happens here, locally, on submit; editing either field
    // clears the message again.
    var localError by remember { mutableStateOf<String?>(null) }
    // A local validation message hides the caller's error. Once an edit clears it, the caller's
    // error shows again if it is still passed in.
    val shownError = localError ?: error

    fun submit() {
        localError = when {
            // An empty password is rejected in both modes. The length and match rules apply only
            // when confirm is true.
            pw.isEmpty() -> "Bitte ein Passwort eingeben."
            // The length counts UTF-16 chars, so one emoji outside the BMP counts as 2 toward the
            // minimum of 8.
            confirm && pw.length < 8 -> "Das Passwort braucht mindestens 8 Zeichen."
            // This is checked last, so a short password reports the length rule even when the two
            // fields differ.
            confirm && pw != again -> "Die beiden Eingaben stimmen nicht überein."
            else -> null
        }
        // The callback fires only when every check passes. Nothing here closes the modal, so the
        // caller decides whether to dismiss it or pass back an error.
        if (localError == null) onConfirm(pw.toCharArray())
    }
    Modal(onDismiss = onDismiss, width = 440.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText(title, style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
            BasicText(message, style = typography.small.copy(color = colors.muted))
            RdTextField(
                value = pw, onValueChange = { pw = it; localError = null },
                modifier = Modifier.fillMaxWidth(), placeholder = "Passwort",
                visualTransformation = PasswordVisualTransformation(),
            )
            if (confirm) {
                RdTextField(
                    value = again, onValueChange = { again = it; localError = null },
                    modifier = Modifier.fillMaxWidth(), placeholder = "Passwort wiederholen",
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
            if (shownError != null) {
                BasicText(shownError, style = typography.caption.copy(color = colors.toneRedFg))
            }
            if (confirm) {
                BasicText(
                    "Ohne dieses Passwort lässt sich die Sicherung nicht wiederherstellen. Es kann nicht zurückgesetzt werden.",
                    style = typography.caption.copy(color = colors.muted),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                SecondaryButton("Abbrechen", onClick = onDismiss)
                // Submitting happens only through this button. The cancel button calls onDismiss
                // without validating.
                PrimaryButton(confirmLabel, onClick = { submit() })
            }
        }
    }
}
