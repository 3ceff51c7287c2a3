/*
 * Backs the data section of the settings screen: export to a zip or folder, the database integrity
 * check, showing the archive folder, and the diagnostic package. The export, integrity and
 * diagnostic actions hand their work to run, which executes it off the main thread and turns the
 * outcome into a SettingsFeedback. A single DataSectionState holds the archive path, a busy label
 * while work runs, and the latest feedback. While a busy label is set, further actions passed to
 * run are dropped.
 */
package de.jalletix.app.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.FileChoosers
import de.jalletix.core.ids.AppClock
import de.jalletix.domain.backup.CompanyExportService
import de.jalletix.domain.logging.DiagnosticPackage
import de.jalletix.domain.logging.ErrorReporter
import de.jalletix.domain.settings.BackupSettingsService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Export, integrity check, archive folder and the diagnostic package. Every action reports
 * what it produced as feedback.
 */
class DataSectionViewModel
    constructor(
        private val settings: BackupSettingsService,
        private val exporter: CompanyExportService,
        private val diagnostics: DiagnosticPackage,
        private val errors: ErrorReporter,
        private val clock: AppClock,
    ) : ViewModel() {
        // The archive path is read once, at construction; if the lookup throws, the state starts
        // with an empty path instead of failing.
        private val _state =
            MutableStateFlow(
                DataSectionState(runCatching { settings.archiveFolder().absolutePath }.getOrDefault("")),
            )
        val state: StateFlow<DataSectionState> = _state.asStateFlow()

        // Takes the first ten characters of the clock's current time as text, and puts them in the
        // suggested export and diagnostic file names.
        private fun stamp(): String = clock.now().toString().take(10)

        fun exportToZip() {
            // A cancelled chooser returns null, so the method ends before anything is marked busy.
            val file =
                FileChoosers.saveFile("Vollständigen Export speichern", "JalleTix-Export-${stamp()}.zip")
                    ?: return
            run("Export wird erstellt …") {
                // Adds the extension only when it is missing, in the same folder: "backup" becomes
                // "backup.zip", and "backup.zip" stays as it is.
                export(if (file.name.endsWith(".zip")) file else File(file.parentFile, "${file.name}.zip"))
            }
        }

        fun exportToFolder() {
            val dir = FileChoosers.openFolder("Zielordner für den Export wählen") ?: return
            run("Export wird erstellt …") {
                // The export goes into a new stamped subfolder of the chosen folder, not straight
                // into the folder.
                export(File(dir, "JalleTix-Export-${stamp()}"))
            }
        }

        /** Writes the export and reports how many tables, records and documents it contains. */
        private fun export(target: File): SettingsFeedback {
            // The record count is the sum of rows over all tables: tables with 3 and 5 rows plus 2
            // documents read "2 Tabellen, 8 Datensätze, 2 Dokumente".
            val m = exporter.export(target)
            return SettingsFeedback(
                "Export erstellt: ${target.name} (${m.tables.size} Tabellen, " +
                    "${m.tables.sumOf { it.rows }} Datensätze, ${m.documents.size} Dokumente).",
            )
        }

        /** Runs the database integrity check and shows at most three of its messages. */
        fun integrityCheck() {
            run("Integrität wird geprüft …") {
                settings.integrityCheck().let {
                    if (it.ok) {
                        SettingsFeedback("Integritätsprüfung bestanden: Die Datenbank ist in Ordnung.")
                    } else {
                        // Only this branch sets error; the shown messages are joined with "; ",
                        // and any beyond the third are dropped.
                        SettingsFeedback(
                            "Die Datenbank meldet Auffälligkeiten: ${it.messages.take(3).joinToString("; ")}." +
                                " Bitte aus einer Sicherung wiederherstellen.",
                            error = true,
                        )
                    }
                }
            }
        }

        /** Shows the archive folder in the system file manager, if it exists. */
        fun reveal() {
            // Reads the path held in state, not the settings service, and does nothing when that
            // path does not exist.
            File(_state.value.archivePath).takeIf(File::exists)?.let(FileChoosers::reveal)
        }

        /** Writes the diagnostic package to a user-chosen location. */
        fun diagnosticPackage() {
            val file =
                FileChoosers.saveFile("Diagnosepaket speichern", "JalleTix-Diagnose-${stamp()}.zip") ?: return
            run("Diagnosepaket wird erstellt …") {
                // Passes the technical detail of the error currently held by the reporter, or null
                // when none is held.
                diagnostics.create(file, errors.current.value?.technical)
                SettingsFeedback(
                    "Diagnosepaket gespeichert: ${file.name}. Es enthält keine Rechnungs-, Kunden- oder Bankdaten.",
                )
            }
        }

        /** Runs one action at a time on the IO dispatcher and turns failures into feedback. */
        private fun run(
            label: String,
            block: () -> SettingsFeedback,
        ) {
            // A second request while one is running is ignored, not queued.
            if (_state.value.busy != null) return
            // The busy label is set before the coroutine is launched, so a later call sees it; old
            // feedback is cleared so a stale result is not shown during the new run.
            _state.update { it.copy(busy = label, feedback = null) }
            viewModelScope.launch(Dispatchers.IO) {
                val feedback =
                    try {
                        block()
                    } catch (t: Exception) {
                        // Uses the exception's message, or its class name when the message is
                        // null.
                        SettingsFeedback(
                            "Die Aktion ist fehlgeschlagen: ${t.message ?: t::class.java.simpleName}. " +
                                "Ihre Daten wurden nicht verändert.",
                            error = true,
                        )
                    }
                // Clears busy and sets the result in one update, so observers never see an idle
                // state without the result.
                _state.update { it.copy(busy = null, feedback = feedback) }
            }
        }
    }
