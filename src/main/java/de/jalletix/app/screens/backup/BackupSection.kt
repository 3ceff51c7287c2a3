/*
 * Renders the backup settings screen as two settings cards from one BackupSectionState snapshot,
 * followed by a feedback line and at most one dialog. BackupSection reads the state flow of a
 * Koin-provided BackupSectionViewModel, and BackupSectionBody draws from that state alone. Every
 * button, toggle and dropdown calls a view-model method and does not change state locally, so new
 * values appear only after the view model publishes a new state. Which dialog shows is decided
 * solely by state.dialog, and the restore wizard is reached by pushing a navigation route, not
 * through the view model.
 */
package de.jalletix.app.screens.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.overlays.ConfirmDialog
import de.jalletix.app.screens.settings.SettingsButtonsRow
import de.jalletix.app.screens.settings.SettingsCard
import de.jalletix.app.screens.settings.SettingsPrimary
import de.jalletix.app.screens.settings.SettingsRow
import de.jalletix.app.screens.settings.SettingsSecondary
import de.jalletix.app.screens.settings.SettingsSegmentedRow
import de.jalletix.app.screens.settings.SettingsToggleRow
import de.jalletix.app.screens.settings.SettingsValueRow
import de.jalletix.app.screens.settings.FeedbackLine
import de.jalletix.app.util.germanDateTime
import de.jalletix.app.util.humanSize
import de.jalletix.domain.backup.BackupEntry
import de.jalletix.domain.backup.BackupKeyMode
import de.jalletix.domain.backup.VerifyStatus
import de.jalletix.domain.settings.BackupSettingsService
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdToggle
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.components.Tag
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The Backup group: vertical stack of settings cards — schedule (incl. on
 * close), target folder, encryption, retention, the backup list with
 * verify/delete, the action row and the restore wizard launcher.
 */

private val RetentionChoices = listOf(3, 5, 7, 10, 14, 20, 30, 60, 90)

/**
 * Resolves the view model and navigator from Koin and collects the state flow, so each new state
 * emission recomposes the body; the restore action is the only callback wired here rather than in
 * the view model.
 */
@Composable
fun BackupSection() {
    val vm = koinViewModel<BackupSectionViewModel>()
    val navigator = koinInject<Navigator>()
    val state by vm.state.collectAsState()
    BackupSectionBody(state, vm, onRestore = { navigator.push(Route.RestoreWizard) })
}

@Composable
internal fun BackupSectionBody(
    state: BackupSectionState,
    vm: BackupSectionViewModel,
    onRestore: () -> Unit,
) {
    // While settings are not yet loaded the whole section returns early, so neither card, the
    // feedback line nor any dialog is drawn, even if state.dialog is set.
    val s = state.settings ?: return
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    SettingsCard(title = "Datensicherung") {
        SettingsToggleRow(
            label = "Beim Beenden sichern",
            checked = s.onClose,
            onCheckedChange = vm::setOnClose,
            hint = "Sicherung, wenn JalleTix geschlossen wird",
        )
        // Only "DAILY" and "WEEKLY" get their own label; every other option value in INTERVALS,
        // whatever it is, is shown as "Aus".
        SettingsSegmentedRow(
            label = "Zusätzlich",
            options = BackupSettingsService.INTERVALS,
            selected = s.interval,
            onSelect = vm::setInterval,
            optionLabel = { if (it == "DAILY") "Täglich" else if (it == "WEEKLY") "Wöchentlich" else "Aus" },
            hint = "Automatisch beim Start, wenn fällig",
        )
        // The shown value is state.folder, while the hint and the "Standard" button depend on the
        // raw setting s.folder; a blank setting means the default folder is used, so reset is
        // offered only when a custom folder is stored.
        SettingsValueRow(
            label = "Zielordner",
            value = state.folder,
            hint = if (s.folder.isBlank()) "Standardordner der Firma" else "USB-Stick oder Netzlaufwerk möglich",
            mono = true,
            trailing = {
                SettingsSecondary("Ändern", vm::chooseFolder)
                if (s.folder.isNotBlank()) SettingsSecondary("Standard", vm::resetFolder)
            },
        )
        // The warning row appears only when the view model reports that the target folder is on
        // the same volume as the company data.
        if (state.sameVolume) {
            SettingsRow(
                label = "Hinweis",
                hint = "Zielordner auf demselben Laufwerk wie die Firmendaten",
            ) {
                BasicText(
                    "Bei einem Festplattendefekt oder Verlust des Rechners wären auch die " +
                        "Sicherungen verloren. Bitte einen externen Ordner wählen.",
                    style = typography.small.copy(color = colors.toneAmberFg),
                )
            }
        }
        SettingsRow(
            label = "Verschlüsseln",
            hint = "AES-256, immer aktiv",
        ) {
            // The toggle is fixed to checked and disabled and its callback does nothing, so
            // encryption cannot be switched off from here.
            RdToggle(checked = true, onCheckedChange = { /* always on */ }, enabled = false, label = "Verschlüsseln")
            BasicText(
                when {
                    // The portable check comes first, so a non-portable state always shows the
                    // amber hint, whatever key mode is selected.
                    !state.portable -> "Nur dieser Rechner – bitte Passwort oder Schlüssel festlegen"
                    state.keyMode == BackupKeyMode.RECOVERY_KEY -> "Wiederherstellungsschlüssel"
                    else -> "Passwort gespeichert"
                },
                style = typography.small.copy(
                    color = if (state.portable) colors.muted else colors.toneAmberFg,
                ),
            )
        }
        // The selected mode comes from state.keyMode, not from the stored settings, and a click
        // goes through chooseKeyMode rather than being stored directly.
        SettingsSegmentedRow(
            label = "Schlüssel",
            options = listOf(BackupKeyMode.PASSWORD, BackupKeyMode.RECOVERY_KEY),
            selected = state.keyMode,
            onSelect = vm::chooseKeyMode,
            optionLabel = { if (it == BackupKeyMode.RECOVERY_KEY) "Wiederherstellungsschlüssel" else "Passwort" },
            hint = if (state.portable) "Wiederherstellung auf jedem Rechner mit Passwort bzw. Schlüssel"
            else "Bisherige Sicherungen: nur auf diesem Rechner wiederherstellbar",
        )
        SettingsRow(
            label = "Aufbewahrung",
            hint = "Ältere Sicherungen werden automatisch gelöscht",
            last = true,
        ) {
            // Adds the stored value to the fixed list so the dropdown can always show it; e.g.
            // retention 12 yields 3, 5, 7, 10, 12, 14, …, while retention 7 stays a single entry
            // because of distinct().
            val choices = (RetentionChoices + s.retention).distinct().sorted()
            RdDropdown(
                selected = s.retention,
                options = choices,
                onSelect = vm::setRetention,
                label = { "Letzte $it Sicherungen" },
                modifier = Modifier.width(220.dp),
            )
        }
    }

    SettingsCard(title = "Sicherungen") {
        // With no entries, a placeholder text and one divider stand in for the list, matching the
        // divider drawn under each entry row.
        if (state.entries.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(18.dp)) {
                BasicText(
                    "Noch keine Sicherung vorhanden. „Jetzt sichern“ erstellt die erste.",
                    style = typography.small.copy(color = colors.muted),
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderRow))
        }
        // Each row gets lambdas bound to its own entry; deleting only asks for confirmation via
        // askDelete, and the actual delete happens from the dialog.
        state.entries.forEach { e -> BackupEntryRow(e, { vm.verify(e) }, { vm.askDelete(e) }) }
        SettingsButtonsRow("Aktionen", last = true) {
            // The local `busy` is true when state.busy is null, i.e. no operation is running, so
            // all three action buttons are enabled only while idle.
            val busy = state.busy == null
            SettingsPrimary("Jetzt sichern", vm::backupNow, enabled = busy)
            SettingsSecondary("Wiederherstellen…", onRestore, enabled = busy)
            SettingsSecondary("Integritätsprüfung", vm::integrityCheck, enabled = busy)
            // state.busy holds the status text of the running operation, shown next to the
            // disabled buttons.
            if (state.busy != null) {
                BasicText(state.busy, style = typography.small.copy(color = colors.muted))
            }
        }
    }

    // Feedback and dialogs are drawn after both cards, so they are emitted last in this
    // composable.
    FeedbackLine(state.feedback)
    BackupDialogs(state, vm)
}

/**
 * FlowRow lets the columns wrap on narrow widths; the name column takes the remaining width
 * through weight but keeps at least 230 dp, pushing the fixed-width columns to the next line when
 * space runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BackupEntryRow(e: BackupEntry, onVerify: () -> Unit, onDelete: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    FlowRow(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).widthIn(min = 230.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            BasicText(e.createdAt.germanDateTime(), style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium))
            BasicText(
                e.file.name, style = typography.monoSmall.copy(color = colors.muted),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Box(Modifier.width(150.dp)) {
            // The local-only tag takes precedence, so such entries never show their kind label.
            if (e.localOnly) {
                Tag("Nur dieser Rechner", tone = RdTone.Amber)
            } else {
                // Only pre-restore backups get the amber tone; all other kinds are gray.
                Tag(kindLabel(e.kind), tone = if (e.kind == "PRE_RESTORE") RdTone.Amber else RdTone.Gray)
            }
        }
        BasicText(e.sizeBytes.humanSize(), style = typography.small.copy(color = colors.muted), modifier = Modifier.width(64.dp))
        Box(Modifier.width(112.dp)) {
            // A missing file is checked first, so an entry whose file is gone shows "Datei fehlt"
            // even if an earlier verification succeeded.
            when {
                !e.exists -> StatusChip("Datei fehlt", tone = RdTone.Red)
                e.verifyStatus == VerifyStatus.OK -> StatusChip("Geprüft ✓", tone = RdTone.Green)
                e.verifyStatus == VerifyStatus.FAILED -> StatusChip("Beschädigt", tone = RdTone.Red)
                else -> StatusChip("Nicht geprüft", tone = RdTone.Gray)
            }
        }
        // Verification is disabled when the file is missing, while delete stays enabled so the
        // entry can still be removed.
        SettingsSecondary("Prüfen", onVerify, enabled = e.exists)
        SettingsSecondary("Löschen", onDelete)
    }
    // The divider follows every row, including the last one before the action row.
    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderRow))
}

/**
 * Maps known kind codes to German labels; any unknown code is shown unchanged, e.g. "HOURLY" stays
 * "HOURLY".
 */
fun kindLabel(kind: String): String = when (kind) {
    "ON_CLOSE" -> "Beim Beenden"
    "MANUAL" -> "Manuell"
    "DAILY" -> "Täglich"
    "WEEKLY" -> "Wöchentlich"
    "PRE_RESTORE" -> "Vor Wiederherstellung"
    else -> kind
}

/**
 * Shows the dialog matching state.dialog; the password prompt for verification first dismisses
 * itself and then calls verify with the entered characters, and shows an error line when the
 * dialog state marks the last password as wrong.
 */
@Composable
internal fun BackupDialogs(state: BackupSectionState, vm: BackupSectionViewModel) {
    when (val d = state.dialog) {
        // The password setup dialog passes confirm = true, which the other password dialog does
        // not set.
        BackupDialog.NewPassword ->
            PasswordDialog(
                title = "Backup-Passwort festlegen",
                message = "Alle neuen Sicherungen werden mit diesem Passwort verschlüsselt. Es wird im " +
                    "Schlüsselbund des Systems gespeichert, damit automatische Sicherungen laufen.",
                confirmLabel = "Passwort speichern",
                onConfirm = vm::storePassword,
                onDismiss = vm::dismissDialog,
                confirm = true,
            )
        is BackupDialog.AskPassword ->
            PasswordDialog(
                title = "Passwort für die Sicherung",
                message = "Zum Prüfen von „${d.entry.file.name}“ wird das Passwort benötigt, mit dem sie " +
                    "erstellt wurde.",
                confirmLabel = "Prüfen",
                onConfirm = { chars -> vm.dismissDialog(); vm.verify(d.entry, chars) },
                onDismiss = vm::dismissDialog,
                error = if (d.wrong) "Das Passwort ist falsch." else null,
            )
        // Protection can be chosen either as a password or as a generated recovery key; the key is
        // then shown by the ShowRecoveryKey branch and can be saved to a file from there.
        BackupDialog.ChooseProtection ->
            ChooseProtectionDialog(
                onPassword = vm::chooseProtectionPassword,
                onRecoveryKey = vm::createRecoveryKey,
                onDismiss = vm::dismissDialog,
            )
        is BackupDialog.ShowRecoveryKey ->
            RecoveryKeyDialog(
                code = d.code,
                onSaveAsFile = { vm.saveRecoveryKeyFile(d.code) },
                onDone = vm::recoveryKeyNoted,
            )
        // Passes the same-volume flag into the folder dialog so it can warn there as well;
        // confirming a delete in the following branch calls vm.delete without dismissing the
        // dialog here.
        BackupDialog.ChooseFolder ->
            ChooseFolderDialog(
                state.sameVolume,
                onChoose = vm::chooseFolderFromDialog,
                onKeep = vm::keepDefaultFolder,
                onDismiss = vm::dismissDialog,
            )
        is BackupDialog.ConfirmDelete ->
            ConfirmDialog(
                title = "Sicherung löschen?",
                message = "„${d.entry.file.name}“ wird endgültig gelöscht. Das lässt sich nicht rückgängig machen.",
                confirmLabel = "Löschen",
                onConfirm = { vm.delete(d.entry) },
                onDismiss = vm::dismissDialog,
            )
        // No dialog state means nothing is drawn.
        null -> Unit
    }
}
