/*
 * Shows the currently reported error in a modal dialog and lets the user save a diagnostic package
 * from it. ErrorDialogHost observes the reporter's current error and draws nothing while there is
 * none. Otherwise it passes the error, its technical text and two callbacks to ErrorDialog, which
 * holds no state except the expanded flag of its details section. Closing goes back through the
 * reporter's dismiss. The outcome of saving a package returns to the dialog as a status message,
 * which the host keeps per error id.
 */
package de.jalletix.app.overlays

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.app.util.FileChoosers
import de.jalletix.core.error.AppError
import de.jalletix.domain.logging.DiagnosticPackage
import de.jalletix.domain.logging.ErrorReporter
import de.jalletix.domain.logging.ReportedError
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

import org.koin.compose.koinInject

@Composable
fun ErrorDialogHost() {
    val reporter = koinInject<ErrorReporter>()
    val diagnostics = koinInject<DiagnosticPackage>()
    // collectAsState recomposes this host each time the reporter's current value changes,
    // including when it switches back to null after a dismiss.
    val reported by reporter.current.collectAsState()
    // The early return comes after collectAsState, so the subscription stays active while nothing
    // is shown and a new error reopens the dialog.
    val current: ReportedError = reported ?: return
    // Keyed on the error id, so a newly reported error starts without a status line, while the
    // same error keeps its message across recompositions.
    var statusMessage by remember(current.id) { mutableStateOf<String?>(null) }
    ErrorDialog(
        error = current.error,
        technical = current.technical,
        onDismiss = { reporter.dismiss() },
        onCreateDiagnostics = {
            val target = FileChoosers.saveFile("Diagnosepaket speichern", "JalleTix-Diagnose.zip")
            if (target != null) {
                // A cancelled file chooser (null target) leaves the status unchanged. Any
                // exception from create becomes a status message that includes the exception's
                // message, instead of propagating out of the click handler.
                statusMessage = runCatching {
                    // The package receives the full technical text, not the 4000-character excerpt
                    // the dialog displays.
                    diagnostics.create(target, current.technical)
                    "Diagnosepaket gespeichert: ${target.absolutePath}"
                }.getOrElse { error ->
                    "Das Diagnosepaket konnte nicht erstellt werden: ${error.message}"
                }
            }
        },
        statusMessage = statusMessage,
    )
}

/**
 * Shows an [AppError] with what happened, why, the next action and whether data was saved,
 * plus collapsible technical details (from [technical] or [AppError.details]) and an action
 * that creates a diagnostic package.
 */
@Composable
fun ErrorDialog(
    error: AppError,
    technical: String?,
    onDismiss: () -> Unit,
    onCreateDiagnostics: () -> Unit,
    statusMessage: String? = null,
    initiallyExpanded: Boolean = false,
) {
    val colors = RdTheme.colors
    val t = RdTheme.typography
    // Not keyed on the error, so while the host keeps this dialog in composition, the expanded
    // state carries over when a different error replaces the current one.
    var detailsExpanded by remember { mutableStateOf(initiallyExpanded) }

    Modal(onDismiss = onDismiss, width = 480.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(colors.toneRedBg, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon("error", size = 22.dp, tint = colors.toneRedFg)
                }
                // weight(1f) gives the text column the width left after the 40 dp icon box and the
                // 14 dp gap, so long texts wrap instead of pushing the icon out.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    BasicText(
                        error.what,
                        style = t.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                    )
                    BasicText(error.why, style = t.body.copy(color = colors.text2))
                    BasicText(error.action, style = t.body.copy(color = colors.ink))
                    // The confirmation line appears only when the error states that data was
                    // saved; otherwise nothing is shown about saving.
                    if (error.dataSaved) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.padding(top = 2.dp),
                        ) {
                            Icon("check_circle", size = 16.dp, tint = colors.toneGreenFg)
                            BasicText(
                                "Ihre Daten wurden gespeichert.",
                                style = t.small.copy(color = colors.toneGreenFg, fontWeight = FontWeight.Medium),
                            )
                        }
                    }
                }
            }

            // Technical text from the report takes precedence over the error's own details. If
            // both are null, neither the toggle nor the details box is rendered.
            val detailText = technical ?: error.details
            if (detailText != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.rdClickable({ detailsExpanded = !detailsExpanded }),
                ) {
                    Icon(
                        if (detailsExpanded) "expand_less" else "expand_more",
                        size = 18.dp,
                        tint = colors.muted,
                    )
                    BasicText(
                        if (detailsExpanded) "Details ausblenden" else "Details anzeigen",
                        style = t.small.copy(color = colors.muted, fontWeight = FontWeight.Medium),
                    )
                }
                if (detailsExpanded) {
                    // The height cap of 180 dp combined with verticalScroll lets long traces
                    // scroll inside the box. Because padding comes after the scroll modifier, the
                    // inset scrolls along with the text.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 180.dp)
                            .background(colors.subtle, RoundedCornerShape(8.dp))
                            .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(8.dp))
                            .verticalScroll(rememberScrollState())
                            .padding(12.dp),
                    ) {
                        SelectionContainer {
                            // Only the first 4000 characters are shown. A 10000-character trace
                            // therefore shows characters 0–3999. SelectionContainer lets the user
                            // select and copy the displayed part.
                            BasicText(detailText.take(4000), style = t.mono.copy(color = colors.text2))
                        }
                    }
                }
            }

            // The status appears only after a save attempt has set it in the host, and it is
            // placed above the buttons.
            if (statusMessage != null) {
                BasicText(statusMessage, style = t.small.copy(color = colors.muted))
            }

            // Alignment.End inside spacedBy pushes both buttons to the right edge, keeping 8 dp
            // between them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                modifier = Modifier.fillMaxWidth(),
            ) {
                SecondaryButton(
                    label = "Diagnosepaket erstellen",
                    onClick = onCreateDiagnostics,
                    icon = "folder_zip",
                )
                // Uses the same onDismiss as the modal itself, so both ways of closing end in the
                // host's reporter.dismiss().
                PrimaryButton(label = "Schließen", onClick = onDismiss)
            }
        }
    }
}
