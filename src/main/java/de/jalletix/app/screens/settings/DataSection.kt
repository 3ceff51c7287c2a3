/*
 * Renders the data settings card, whose buttons call a Koin-provided view model or, for restore,
 * push a route on the injected navigator. The view model's busy value disables the long-running
 * actions and appears as a note, and its feedback appears below the card.
 */
package de.jalletix.app.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun DataSection() {
    val vm: DataSectionViewModel = koinViewModel()
    val navigator: Navigator = koinInject()
    // Collected as Compose state, so each new busy or feedback value recomposes the card.
    val state by vm.state.collectAsState()
    SettingsCard("Daten") {
        SettingsButtonsRow("Vollständiger Export", "Alle Tabellen als CSV/JSON, Dokumente und Prüfsummen (§ 48)") {
            // Enabled only while busy is null, so no second action starts while one runs; restore
            // and reveal ignore busy.
            SettingsSecondary("Als ZIP…", vm::exportToZip, enabled = state.busy == null)
            SettingsSecondary("In Ordner…", vm::exportToFolder, enabled = state.busy == null)
        }
        SettingsButtonsRow("Import", "Eine Datensicherung einlesen") {
            SettingsSecondary("Sicherung wiederherstellen…", { navigator.push(Route.RestoreWizard) })
        }
        SettingsButtonsRow("Integritätsprüfung", "Prüft die Datenbank auf Beschädigungen") {
            SettingsSecondary("Jetzt prüfen", vm::integrityCheck, enabled = state.busy == null)
        }
        SettingsValueRow("Archivpfad", state.archivePath, "Hier liegen Datenbank und Belege", mono = true) {
            SettingsSecondary("Im Finder zeigen", vm::reveal)
        }
        SettingsButtonsRow("Diagnosepaket", "Protokolldateien ohne Geschäftsdaten für den Support") {
            SettingsSecondary("Diagnosepaket erstellen", vm::diagnosticPackage, enabled = state.busy == null)
        }
    }
    // Shown after the card, only when busy is non-null.
    state.busy?.let { SettingsNote(it) }
    FeedbackLine(state.feedback)
}
