package de.jalletix.app.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.AppInfo
import de.jalletix.domain.update.UpdateStatus
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.Spinner
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Content of the update dialog: the logo and version line, the status message, the release notes,
// the "do not remind" option and the action buttons.
@Composable
private fun UpdateDialogContent(
    state: UpdateDialogState,
    typography: RdTypography,
    colors: RdColors,
    dontRemind: MutableState<Boolean>,
    onDismiss: (dontRemindThisVersion: Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            AppLogo(size = 52.dp)
            Column {
                // Checking is tested first, so a status left over from an earlier check is not
                // shown while a new check is running.
                val title = when {
                    state.checking -> "Suche nach Updates …"
                    state.status is UpdateStatus.Available -> "Neue Version verfügbar"
                    state.status is UpdateStatus.Unknown -> "Keine Verbindung"
                    else -> "JalleTix ist aktuell"
                }
                BasicText(title, style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
                BasicText("Installiert: Version ${AppInfo.version}", style = typography.small.copy(color = colors.muted))
            }
        }

        when {
            // Same precedence as the title: the spinner replaces any previous status message.
            state.checking -> Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spinner(size = 18.dp)
                BasicText("Einen Moment bitte …", style = typography.small.copy(color = colors.text2))
            }

            state.status is UpdateStatus.Available -> {
                val r = state.status.release
                BasicText(
                    "JalleTix ${r.latestVersion} ist erschienen. Laden Sie die neue Version herunter und installieren " +
                        "Sie sie über die bisherige — Ihre Firmen, Belege und Ihre Lizenz bleiben dabei erhalten.",
                    style = typography.body.copy(color = colors.text2),
                )
                // Blank notes are skipped, so no empty shaded box is drawn.
                if (r.notes.isNotBlank()) {
                    BasicText(
                        r.notes,
                        modifier = Modifier.fillMaxWidth()
                            .background(colors.subtle, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        style = typography.small.copy(color = colors.text2),
                    )
                }
                // „Nicht mehr an diese Version erinnern“ gibt es nur bei der automatischen Prüfung.
                if (!state.manual) {
                    Row(
                        modifier = Modifier.rdClickable(onClick = { dontRemind.value = !dontRemind.value }),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RdCheckbox(dontRemind.value, { dontRemind.value = it }, label = "Nicht mehr an diese Version erinnern")
                        BasicText("Nicht mehr an diese Version erinnern", style = typography.small.copy(color = colors.text2))
                    }
                }
            }

            state.status is UpdateStatus.Unknown -> BasicText(
                "Der Update-Server ist gerade nicht erreichbar. Bitte prüfen Sie die Internetverbindung und versuchen Sie es später erneut.",
                style = typography.body.copy(color = colors.text2),
            )

            else -> BasicText("Sie verwenden die neueste Version.", style = typography.body.copy(color = colors.text2))
        }

        // The outer row spans the full width and pushes the buttons to the right. The inner row
        // keeps 8 dp between them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Update buttons appear only for an available release once checking has finished;
                // otherwise a single OK button is shown, and it is disabled while a check is
                // running.
                val available = state.status as? UpdateStatus.Available
                if (available != null && !state.checking) {
                    SecondaryButton("Später", onClick = { onDismiss(dontRemind.value) })
                    // Opens the download link and then closes the dialog, passing on the current
                    // "do not remind" choice just as "Später" does.
                    PrimaryButton("Herunterladen", onClick = {
                        AppLinks.open(available.release.downloadUrl)
                        onDismiss(dontRemind.value)
                    }, leadingIcon = "download")
                } else {
                    // OK always passes false, so the "do not remind" choice only takes effect
                    // after the user has seen an available release.
                    PrimaryButton(
                        "OK",
                        onClick = { onDismiss(false) },
                        enabled = !state.checking,
                    )
                }
            }
        }
    }
}
