package de.jalletix.app.screens.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.jalletix.domain.backup.BackupKeyMode
import de.jalletix.domain.backup.PreparedRestore
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Validation step of the restore wizard: asks for the password or recovery key if the backup
// needs one, shows the progress of the check and the summary of the prepared restore.
@Composable
private fun ValidateStep(
    state: RestoreWizardState,
    onValidate: (CharArray) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    StepHeading(
        "Prüfen",
        "Die Sicherung wird entschlüsselt und auf Vollständigkeit und Unverändertheit geprüft. " +
            "Ihre bestehenden Daten werden dabei nicht berührt.",
    )
    var pw by remember { mutableStateOf("") }
    // With no header, keyMode is null. The backup then counts as password-protected, not keychain
    // or recovery key.
    val keyMode = state.header?.keyMode
    when {
        // Must stay ahead of the plain needsPassword branch. Otherwise a keychain backup would get
        // a password field that no input could satisfy.
        state.needsPassword && keyMode == BackupKeyMode.KEYCHAIN ->
            Banner(
                "Diese Sicherung wurde mit dem Schlüsselbund eines anderen Rechners verschlüsselt " +
                    "und lässt sich nur dort wiederherstellen. Bitte eine mit Passwort oder " +
                    "Wiederherstellungsschlüssel geschützte Sicherung wählen.",
                variant = RdBannerVariant.Error,
            )
        state.needsPassword -> {
            val recovery = keyMode == BackupKeyMode.RECOVERY_KEY
            BasicText(
                text = if (recovery) {
                    "Diese Sicherung ist mit einem Wiederherstellungsschlüssel geschützt " +
                        "(8 Gruppen à 4 Zeichen)."
                } else {
                    "Diese Sicherung ist mit einem Passwort geschützt."
                },
                style = t.body.copy(color = c.text2),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A recovery key is shown in clear text so the groups can be compared while
                // typing. Passwords stay masked.
                RdTextField(
                    value = pw,
                    onValueChange = { pw = it },
                    label = if (recovery) "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX" else "Passwort",
                    modifier = Modifier.weight(1f),
                    visualTransformation = if (recovery) VisualTransformation.None
                    else PasswordVisualTransformation(),
                )
                // The field is cleared right after handing over a char array copy, so the entered
                // secret does not stay in composition state. The button stays disabled while empty
                // or busy, so a check cannot be started twice.
                PrimaryButton(
                    text = "Prüfen",
                    onClick = {
                        onValidate(pw.toCharArray())
                        pw = ""
                    },
                    enabled = pw.isNotEmpty() && !state.busy,
                )
            }
            if (state.passwordWrong) {
                BasicText(
                    text = if (recovery) "Der Wiederherstellungsschlüssel ist falsch." else "Das Passwort ist falsch.",
                    style = t.small.copy(color = c.toneRedFg),
                )
            }
        }
    }
    if (state.busy) {
        Banner("Sicherung wird geprüft …", variant = RdBannerVariant.Info)
    }
    state.prepared?.let { ready ->
        Panel { preparedContent(ready) }
        // The prepared summary is still shown when integrity fails. This banner is what marks the
        // backup as unusable.
        if (!ready.databaseIntegrity.ok) {
            Banner(
                "Die Datenbank in dieser Sicherung ist beschädigt. Bitte eine andere Sicherung wählen.",
                variant = RdBannerVariant.Error,
            )
        }
    }
}
