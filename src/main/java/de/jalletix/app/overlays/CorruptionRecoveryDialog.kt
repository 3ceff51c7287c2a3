/*
 * Shows a recovery overlay whenever the session holds an integrity failure, and renders nothing
 * otherwise. The host pulls its services from Koin and keeps busy, message and passphrase-prompt
 * state tied to the current failure. It runs the restore on the IO dispatcher and handles the
 * result in one of three ways: a restored workspace is opened on the dashboard, a null result with
 * backups on disk leads to a passphrase prompt, and anything else becomes a message.
 * CorruptionRecoveryDialog only renders what it is given and passes clicks back through its
 * callbacks.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.backup.PasswordDialog
import de.jalletix.app.screens.company.CompanyOpener
import de.jalletix.app.util.FileChoosers
import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.backup.RestoreService
import de.jalletix.domain.company.CompanyIntegrityException
import de.jalletix.domain.session.CompanySession
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.compose.koinInject

/**
 * Recovery assistant shown when a company's own integrity check failed.
 */
@Composable
fun CorruptionRecoveryHost() {
    val session = koinInject<CompanySession>()
    val restore = koinInject<RestoreService>()
    val backups = koinInject<BackupService>()
    val navigator = koinInject<Navigator>()
    val opener = koinInject<CompanyOpener>()
    // When no failure is pending the composable returns early, so calling clearIntegrityFailure is
    // what hides the whole overlay.
    val failure = session.integrityFailure.collectAsState().value ?: return

    val scope = rememberCoroutineScope()
    // Keying remember on the failure resets all four states whenever a different failure object
    // arrives.
    var busy by remember(failure) { mutableStateOf(false) }
    var message by remember(failure) { mutableStateOf<String?>(null) }
    // The backup can be passphrase-protected; the user then supplies the backup's passphrase.
    var askPassword by remember(failure) { mutableStateOf(false) }
    // This flag is set on every confirm, before the outcome is known. The prompt only reopens when
    // recovery again returns null, so from then on it shows the error text.
    var wrongPassword by remember(failure) { mutableStateOf(false) }

    // Marks the dialog busy and clears the old message, then awaits recoverOutcome off the main
    // thread. It updates state back in the composition's scope; a null password means a plain
    // restore is attempted.
    fun recover(password: CharArray?) {
        busy = true
        message = null
        scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                recoverOutcome(restore, failure, backups, password)
            }
            // Wipes the passphrase characters once the attempt has returned, whatever its outcome,
            // so they do not stay in memory.
            password?.fill('\u0000')
            busy = false
            outcome.onSuccess { result ->
                if (result == null) {
                    // Nothing was restored: if any backup exists, ask for its passphrase.
                    if (backups.list(failure.workspaceId).any { it.exists }) {
                        askPassword = true
                    } else {
                        message = "Für diese Firma wurde keine verwendbare Sicherung gefunden."
                    }
                } else {
                    // The failure is cleared first so the overlay closes. The workspace that
                    // recoverOutcome returned is then opened, and navigation resets to the
                    // dashboard only from the opener's callback.
                    session.clearIntegrityFailure()
                    opener.open(result.workspaceId) { navigator.resetTo(Route.Dashboard) }
                }
            }
            outcome.onFailure { error ->
                message = "Die Wiederherstellung ist fehlgeschlagen: ${error.message}"
            }
        }
    }

    // While the prompt is up it replaces the recovery dialog entirely because of the return below.
    // Dismissing it brings the recovery dialog back.
    if (askPassword) {
        PasswordDialog(
            title = "Passwort der Sicherung",
            message = "Die letzte Sicherung ist mit einem Passwort geschützt.",
            confirmLabel = "Wiederherstellen",
            onConfirm = { password ->
                askPassword = false
                wrongPassword = true
                recover(password)
            },
            onDismiss = { askPassword = false },
            error = if (wrongPassword) "Das Passwort passt zu keiner Sicherung." else null,
        )
        return
    }

    CorruptionRecoveryDialog(
        failure = failure,
        busy = busy,
        message = message,
        onRestore = { recover(null) },
        onSaveReport = {
            val chosen = FileChoosers.saveFile("Integritätsbericht speichern", "JalleTix-Integritaetsbericht.txt")
            if (chosen != null) {
                // Any exception from writing the file is turned into a message by runCatching.
                // Cancelling the chooser returns null and leaves the current message as it is.
                message = runCatching {
                    chosen.writeText(restore.integrityReportText(failure))
                    "Bericht gespeichert: ${chosen.absolutePath}"
                }.getOrElse { error ->
                    "Der Bericht konnte nicht gespeichert werden: ${error.message}"
                }
            }
        },
        onClose = { session.clearIntegrityFailure() },
    )
}

/**
 * Renders a failure as a header, a scrollable excerpt of its report, status banners and three
 * buttons. It keeps no state, so every change comes from the host's parameters.
 */
@Composable
fun CorruptionRecoveryDialog(
    failure: CompanyIntegrityException,
    busy: Boolean,
    message: String?,
    onRestore: () -> Unit,
    onSaveReport: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Dismissing the modal calls the same onClose as the Close button, which clears the failure in
    // the host.
    Modal(onDismiss = onClose, width = 500.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier.size(40.dp).background(colors.toneRedBg, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(name = "error", contentDescription = null, size = 22.dp, tint = colors.toneRedFg)
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.weight(1f)) {
                    BasicText(
                        text = "Die Firmendatei ist beschädigt",
                        style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                    )
                    BasicText(
                        text = "Die Integritätsprüfung hat Probleme in der Datenbank gefunden. Es wurde nichts " +
                            "verändert und nichts überschrieben. Sie können aus der letzten geprüften Sicherung " +
                            "wiederherstellen; die beschädigte Datei bleibt dabei als Kopie erhalten.",
                        style = typography.body.copy(color = colors.text2),
                    )
                }
            }

            // The first messages of the integrity report.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 120.dp)
                    .background(colors.subtle, RoundedCornerShape(8.dp))
                    .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(8.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                // Shows at most the first 20 report messages, one per line. For example, 35
                // messages give 20 lines, and the box is capped at 120 dp and scrolls. An empty or
                // blank join shows the placeholder.
                BasicText(
                    text = failure.report.messages.take(20).joinToString("\n").ifBlank { "(keine Details)" },
                    style = typography.mono.copy(color = colors.text2),
                )
            }

            if (busy) Banner("Sicherung wird geprüft und wiederhergestellt …", RdBannerVariant.Info)
            // Every message, including the saved-report confirmation, uses the Warning variant.
            if (message != null) Banner(message, RdBannerVariant.Warning)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                SecondaryButton(label = "Bericht speichern", onClick = onSaveReport, icon = "description")
                SecondaryButton(label = "Schließen", onClick = onClose)
                // Only this button is disabled while busy, so a second restore cannot start during
                // the first. Saving the report and closing stay available.
                PrimaryButton(
                    label = "Aus letzter Sicherung wiederherstellen",
                    onClick = onRestore,
                    icon = "restore",
                    enabled = !busy,
                )
            }
        }
    }
}
