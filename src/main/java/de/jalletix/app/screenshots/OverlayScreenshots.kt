/*
 * Produces screenshots of the app's overlays and of every restore wizard step by passing
 * composables to render with outDir. Services come from the Koin container. The search index,
 * notifications and demo backups are set up before rendering so the overlays show data from those
 * services. Drafts, the error and the integrity report are built inline. The local both helper
 * gives each view one image per platform and is handed to the wizard function. That function needs
 * an open company session and at least one backup, and it closes the prepared restore after all of
 * its renders.
 */
package de.jalletix.app.screenshots

import androidx.compose.runtime.Composable
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.overlays.CommandPaletteBody
import de.jalletix.app.overlays.CorruptionRecoveryDialog
import de.jalletix.app.overlays.CrashRecoveryDialog
import de.jalletix.app.overlays.ErrorDialog
import de.jalletix.app.overlays.NotificationsPopoverContent
import de.jalletix.app.overlays.NotificationsState
import de.jalletix.app.overlays.PaletteState
import de.jalletix.app.overlays.computePaletteEntries
import de.jalletix.app.screens.backup.RestoreMode
import de.jalletix.app.screens.backup.RestoreWizardContent
import de.jalletix.app.screens.backup.RestoreWizardState
import de.jalletix.app.screenshots.features.ensureDemoBackups
import de.jalletix.app.shell.Shell
import de.jalletix.core.error.AppError
import de.jalletix.data.driver.IntegrityReport
import de.jalletix.domain.backup.BackupCrypto
import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.backup.RestoreResult
import de.jalletix.domain.backup.RestoreService
import de.jalletix.domain.company.CompanyIntegrityException
import de.jalletix.domain.notifications.AppNotification
import de.jalletix.domain.notifications.NotificationKind
import de.jalletix.domain.notifications.NotificationService
import de.jalletix.domain.recovery.RecoverableDraft
import de.jalletix.domain.search.SearchService
import de.jalletix.domain.session.CompanySession
import de.jalletix.ui.theme.RdPlatform
import java.io.File
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import org.koin.core.Koin

/** Sonderansichten: Befehlspalette, Benachrichtigungs-Popover, Absturzwiederherstellung, Fehler- und Beschaedigt-Dialog sowie Wiederherstellungs-Assistent. */
fun renderOverlaySpecialScreenshots(outDir: File, koin: Koin) {
    // Rendert den Inhalt je einmal im Mac- und im Windows-Stil.
    fun both(name: String, content: @Composable (RdPlatform) -> Unit) {
        // Each call renders twice under a platform prefix, so "command_palette_hofmann" becomes
        // "mac_command_palette_hofmann" and "win_command_palette_hofmann".
        for (platform in listOf(RdPlatform.Mac, RdPlatform.Windows)) {
            val prefix = if (platform == RdPlatform.Mac) "mac" else "win"
            // The content gets the same platform as render, so WizardChromeWrapper draws the
            // matching chrome.
            render(outDir, "${prefix}_$name", 1.0f, platform) { content(platform) }
        }
    }

    // Every background Shell below uses this navigator, and it is reset to Dashboard before the
    // first render.
    val navigator = koin.get<Navigator>()
    val search = koin.get<SearchService>()
    // Any exception from indexing is dropped so rendering goes on; the palette then shows whatever
    // the search returns.
    runCatching { search.ensureIndexed() }

    // Hintergrund-Shell (Dashboard) fuer die Overlays.
    navigator.resetTo(Route.Dashboard)

    // Befehlspalette mit echten Suchdaten inkl. gemessener Suchzeit.
    for ((label, query) in listOf("hofmann" to "Hofmann", "2380" to "2380", "empty" to "")) {
        // Returns the entries together with the measured search time. The label only names the
        // file, and the "empty" case searches for an empty query.
        val (entries, ms) = computePaletteEntries(search, query)
        val state = PaletteState(query, entries, 0, false, ms)
        both("command_palette_$label") { platform ->
            WizardChromeWrapper(platform) {
                Shell(navigator, onOpenPalette = {})
                CommandPaletteBody(state, {}, {}, {}, {}, {})
            }
        }
    }
    // Befehlspalette ohne Treffer.
    val noHits = computePaletteEntries(search, "zzzxqq").first
    both("command_palette_nohits") { platform ->
        WizardChromeWrapper(platform) {
            Shell(navigator, onOpenPalette = {})
            CommandPaletteBody(PaletteState(query = "zzzxqq", entries = noHits), {}, {}, {}, {}, {})
        }
    }

    // Benachrichtigungs-Popover mit echten persistierten Eintraegen.
    val notifications = koin.get<NotificationService>()
    // Two entries are emitted before listing so the popover has content; every run of this
    // function emits them again.
    notifications.emit(NotificationKind.SUCCESS, "Datensicherung abgeschlossen", "Automatische Sicherung beim Beenden", "backup")
    notifications.emit(NotificationKind.INFO, "Kontoauszug importiert", "27 Transaktionen aus Sparkasse Leipzig", "banking")
    // A failure while refreshing tasks is ignored; the list below is read after both emits and the
    // refresh.
    runCatching { notifications.refreshTasks() }
    // One snapshot is taken here, so both platform images show the same entries.
    val notes = NotificationsState(notifications.list())
    both("notifications_popover") { platform ->
        WizardChromeWrapper(platform) {
            Shell(navigator, onOpenPalette = {})
            NotificationsPopoverContent(notes, {}, {}, { _: AppNotification -> })
        }
    }

    // Absturzwiederherstellungs-Dialog mit beispielhaften Drafts.
    val drafts = listOf(
        RecoverableDraft("SALES", "d1", "Rechnung-Entwurf", "Hofmann Bau GmbH · 3 Positionen", Clock.System.now() - 12.minutes, "RECHNUNG"),
        RecoverableDraft("SALES", "d2", "Angebot-Entwurf", "Stadtwerke Lindenau", Clock.System.now() - 3.hours, "ANGEBOT"),
        RecoverableDraft("STORE", "d3", "Ausgabe (Entwurf)", null, Clock.System.now() - 5.hours, "expenses"),
    )
    // The draft times are relative to now (12 minutes, 3 hours and 5 hours ago), and the third
    // draft has a null second text.
    both("crash_recovery_dialog") { platform ->
        WizardChromeWrapper(platform) {
            Shell(navigator, onOpenPalette = {})
            CrashRecoveryDialog(drafts, {}, {}, {})
        }
    }

    // Fehler-Dialog: kurze verstaendliche Meldung, einmal ein- und einmal mit
    // aufgeklappten technischen Details.
    val error = AppError(
        what = "Die Rechnung konnte nicht gespeichert werden.",
        why = "Die Datenbank ist vorübergehend gesperrt, weil ein anderer Vorgang noch läuft.",
        action = "Bitte versuchen Sie es in einigen Sekunden erneut. Bleibt der Fehler bestehen, erstellen Sie ein Diagnosepaket für den Support.",
        dataSaved = false,
    )
    // This is fixed text passed as the technical details; it is the same for both variants.
    val technical = "java.sql.SQLException: [SQLITE_BUSY] The database file is locked (database is locked)\n" +
        "\tat org.sqlite.core.DB.newSQLException(DB.java:1179)\n" +
        "\tat de.jalletix.domain.sales.FinalizeSalesDocumentUseCase.finalize(FinalizeSalesDocumentUseCase.kt:88)"
    // false renders "error_dialog" and true renders "error_dialog_details", with the details
    // initially expanded.
    for (expanded in listOf(false, true)) {
        both(if (expanded) "error_dialog_details" else "error_dialog") { platform ->
            WizardChromeWrapper(platform) {
                Shell(navigator, onOpenPalette = {})
                ErrorDialog(error, technical, {}, {}, initiallyExpanded = expanded)
            }
        }
    }

    // Daten-Beschaedigt-Dialog: CompanyIntegrityException beim Oeffnen
    val session = koin.get<CompanySession>()
    // requireOpen needs an open company session; only its workspaceId goes into the exception,
    // together with a relative file name and a failed report of three messages.
    val ex = CompanyIntegrityException(
        workspaceId = session.requireOpen().workspaceId,
        dbFile = File("company.db"),
        report = IntegrityReport(
            ok = false,
            messages = listOf(
                "*** in database main ***",
                "Page 214: btreeInitPage() returns error code 11",
                "row 4118 missing from index idx_journal_entry_date",
            ),
        ),
    )
    both("corruption_dialog") { platform ->
        WizardChromeWrapper(platform) {
            Shell(navigator, onOpenPalette = {})
            // busy is false and message is null, so the dialog is shown in its idle state.
            CorruptionRecoveryDialog(ex, busy = false, message = null, onRestore = {}, onSaveReport = {}, onClose = {})
        }
    }

    // Wiederherstellungs-Assistent: alle sechs Schritte auf Basis echter Sicherungen der laufenden Session.
    renderRestoreWizardSteps(outDir, koin, ::both)
}

/** Renders the six restore-wizard steps from real local data (demo backups created on
 *  first use). */
private fun renderRestoreWizardSteps(outDir: File, koin: Koin, both: (String, @Composable (RdPlatform) -> Unit) -> Unit) {
    // Backups are ensured before listing because first() below throws on an empty list.
    ensureDemoBackups()
    val backups = koin.get<BackupService>()
    val restore = koin.get<RestoreService>()
    val session = koin.get<CompanySession>()
    val workspaceId = session.requireOpen().workspaceId
    val backupList = backups.list(workspaceId)
    val first = backupList.first()
    // The header is read straight from the file, apart from prepare, so the wizard state can hold
    // both.
    val header = BackupCrypto.readHeader(first.file)
    // Passwort der Demo-Sicherungen.
    val prepared = restore.prepare(first.file, "demo-passwort".toCharArray())
    // prepare takes the demo backups' password. Everything that uses prepared sits inside this
    // try, so close runs even when a render throws.
    try {
        val versionCheck = restore.versionCheck(prepared.manifest)
        val targets = restore.replaceTargets()
        val wizState = RestoreWizardState(
            file = first.file,
            header = header,
            known = backupList,
            prepared = prepared,
            version = versionCheck,
            targets = targets,
            targetId = workspaceId,
        )
        // There are six states for six images. Step 0 clears prepared and version. Step 3 uses
        // REPLACE and types the current workspace's name, or "" if no target matches. Step 4
        // appears twice, and only the second one carries a RestoreResult.
        val steps = listOf(
            wizState.copy(step = 0, prepared = null, version = null),
            wizState.copy(step = 1),
            wizState.copy(step = 2),
            wizState.copy(step = 3, mode = RestoreMode.REPLACE, typedName = targets.firstOrNull { it.id == workspaceId }?.name ?: ""),
            wizState.copy(step = 4, mode = RestoreMode.NEW),
            wizState.copy(step = 4, mode = RestoreMode.NEW, result = RestoreResult(workspaceId, "c", prepared.manifest.companyName, null)),
        )
        // The names match the steps by index: the last step 4 state is saved as
        // "restore_wizard_done".
        val stepNames = listOf("restore_wizard_step1", "restore_wizard_step2", "restore_wizard_step3", "restore_wizard_step4", "restore_wizard_step5", "restore_wizard_done")
        steps.forEachIndexed { index, state ->
            both(stepNames[index]) { platform ->
                WizardChromeWrapper(platform) {
                    // All callbacks are no-ops because each state is rendered once and never
                    // advanced.
                    RestoreWizardContent(
                        state = state,
                        onCancel = {},
                        onBack = {},
                        onNext = {},
                        onChooseFile = {},
                        onSelectKnown = {},
                        onValidate = {},
                        onMode = {},
                        onTarget = {},
                        onTyped = {},
                        onRestore = {},
                        onFinish = {},
                    )
                }
            }
        }
    } finally {
        // This releases the prepared restore only after every wizard step has been rendered.
        prepared.close()
    }
}
