/*
 * Drives a backup restore wizard whose whole state is one immutable value in a StateFlow, changed
 * only by copy. Loading runs at construction, select reads a file header, validate prepares the
 * backup (asking for a password when needed), and runRestore restores it as a new company or over
 * a chosen target. A prepared backup is a closable resource kept in the state. It is closed before
 * each new selection or check, on release and when the ViewModel is cleared. next and back move
 * between steps, and back stops working once a result exists.
 */
package de.jalletix.app.screens.backup

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.screens.company.CompanyOpener
import de.jalletix.app.util.FileChoosers
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.backup.BackupCrypto
import de.jalletix.domain.backup.BackupException
import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.backup.RestoreService
import de.jalletix.domain.session.CompanySession
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State-Machine des Wiederherstellungs-Wizards.
 *
 * Schritte: 0 Herkunft & Prüfen, 1 Ziel, 2 Bestätigung, 3 Ausführung (Fortschritt),
 * 4 Ergebnis.
 */
@StabilityInferred(parameters = 0)
class RestoreWizardViewModel(
    private val restore: RestoreService,
    private val backups: BackupService,
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
    private val opener: CompanyOpener = CompanyOpener(session),
) : ViewModel() {

    /**
     * All public methods write here through update/copy, so the UI only needs to collect state.
     */
    private val _state = MutableStateFlow(RestoreWizardState())
    val state: StateFlow<RestoreWizardState> = _state.asStateFlow()

    init {
        // Ziel-Liste und vorhandene Sicherungen des geöffneten Mandanten laden.
        viewModelScope.launch(Dispatchers.IO) {
            // If loading the targets fails, the list is empty instead of the wizard failing.
            val targets = runCatching { restore.replaceTargets() }.getOrDefault(emptyList())
            val open = session.current.value
            val folder = if (open != null) {
                // Without an open company no backups are listed. Otherwise only entries whose
                // exists flag is true are kept.
                runCatching { backups.list(open.workspaceId).filter { it.exists } }.getOrDefault(emptyList())
            } else emptyList()
            _state.update {
                // The open company's workspace is preferred if it is a target, otherwise the first
                // target is used, otherwise null. Example: targets a, b with b open gives b. With
                // nothing open it gives a.
                val defaultTarget = targets.find { t -> t.id == open?.workspaceId }?.id
                    ?: targets.firstOrNull()?.id
                it.copy(targets = targets, known = folder, targetId = defaultTarget)
            }
        }
    }

    /** Dateiauswahl für die Sicherungsdatei. */
    fun chooseFile() {
        // Without an open company (welcome page) there is no backup folder to start in.
        val dir = if (hasOpenCompany()) backups.defaultFolder() else null
        // A cancelled chooser returns null and leaves the state unchanged.
        val picked = FileChoosers.openFile(
            title = "Sicherung auswählen",
            extensions = listOf("rdbackup"),
            startDir = if (dir?.isDirectory == true) dir else null,
        ) ?: return
        select(picked)
    }

    /** Datei auswählen → Kopf lesen. */
    fun select(file: File) {
        // Closes any previously prepared backup and clears version before the new file is read, so
        // nothing from the old file remains.
        releasePrepared()
        val header = try {
            BackupCrypto.readHeader(file)
        } catch (e: BackupException) {
            // The file is kept even though the header is null, so the UI can show which file
            // failed. Other exceptions get a generic text with the exception message.
            _state.update { it.copy(file = file, header = null, error = describe(e)) }
            return
        } catch (e: Exception) {
            _state.update { it.copy(file = file, header = null, error = "Die Datei konnte nicht gelesen werden: ${e.message}") }
            return
        }
        // A readable header resets password flags and version left over from a previous file.
        _state.update {
            it.copy(
                file = file, header = header, error = null, needsPassword = false,
                passwordWrong = false, version = null,
            )
        }
    }

    /** Sicherung prüfen und vorbereiten; das Passwort wird danach überschrieben. */
    fun validate(password: CharArray? = null) {
        // Does nothing until a file has been selected.
        val file = _state.value.file ?: return
        releasePrepared()
        _state.update { it.copy(busy = true, passwordWrong = false, error = null) }
        viewModelScope.launch {
            // Any exception from prepare is captured in the Result instead of ending the
            // coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { restore.prepare(file, password) } }
            // The caller's array is zeroed after prepare returns, on success and on failure alike,
            // so it must not be reused afterwards.
            password?.fill('\u0000')
            result.fold(
                onSuccess = { prepared ->
                    _state.update {
                        // The version check runs after the IO block on the launching context, and
                        // its result is stored together with the prepared backup.
                        it.copy(
                            busy = false, prepared = prepared, needsPassword = false,
                            version = restore.versionCheck(prepared.manifest),
                        )
                    }
                },
                onFailure = { e ->
                    val kindBusy = (e as? BackupException)?.kind
                    _state.update {
                        when (kindBusy) {
                            // Both kinds lead back to the password prompt. passwordWrong is set
                            // only when a password was actually supplied, so the first check
                            // without one just asks for it.
                            BackupException.Kind.WRONG_PASSWORD, BackupException.Kind.KEY_MISSING ->
                                it.copy(busy = false, needsPassword = true, passwordWrong = password != null, error = null)
                            else -> it.copy(busy = false, error = describe(e))
                        }
                    }
                },
            )
        }
    }

    fun setMode(mode: RestoreMode) {
        _state.update { it.copy(mode = mode) }
    }

    fun setTarget(id: String) {
        // Clearing typedName makes a name typed for the previous target unusable for the new one.
        // runRestore passes it to restoreReplacing.
        _state.update { it.copy(targetId = id, typedName = "") }
    }

    fun setTypedName(v: String) {
        _state.update { it.copy(typedName = v) }
    }

    fun next() {
        val s = _state.value
        // Step 4 has no branch, so next does nothing there.
        when (s.step) {
            // Moving from step 0 immediately starts a check without a password. If the backup is
            // encrypted, this ends with needsPassword = true instead of an error.
            0 -> {
                _state.update { it.copy(step = 1) }
                // Direkt prüfen (Passwort ggf. nachziehen).
                if (s.prepared == null) validate()
            }
            1, 2 -> _state.update { it.copy(step = it.step + 1) }
            3 -> _state.update { it.copy(step = 4) }
        }
    }

    fun back() {
        // A no-op at step 0 and after a restore result exists. Otherwise it also clears the error.
        _state.update { if (it.step > 0 && it.result == null) it.copy(step = it.step - 1, error = null) else it }
    }

    /** Wiederherstellung ausführen. */
    fun runRestore() {
        // The snapshot fixes mode, target and typed name as they were when the restore started.
        val s = _state.value
        // Without a prepared backup nothing runs.
        val prepared = s.prepared ?: return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    when (s.mode) {
                        // Every mode other than NEW goes to the replacing branch.
                        RestoreMode.NEW -> restore.restoreAsNew(prepared)
                        else -> {
                            // A missing target throws inside runCatching and is shown as a failed
                            // restore.
                            val targetId = requireNotNull(s.targetId)
                            restore.restoreReplacing(prepared, targetId, s.typedName)
                        }
                    }
                }
            }
            // On success prepared is cleared and result is set, which also blocks back. On failure
            // the exception message is put into the error text.
            outcome.fold(
                onSuccess = { result ->
                    _state.update { it.copy(busy = false, prepared = null, result = result) }
                },
                onFailure = { e ->
                    _state.update { it.copy(busy = false, error = "Die Wiederherstellung ist fehlgeschlagen: ${e.message}") }
                },
            )
        }
    }

    /** Wiederhergestellte Sicherung öffnen. Liefert `false`, wenn noch kein Ergebnis vorliegt. */
    fun openRestored(onOpened: () -> Unit = {}): Boolean {
        // Returns false without a result. Otherwise it returns whatever the opener returns for the
        // restored workspace.
        val result = _state.value.result ?: return false
        return opener.open(result.workspaceId, onOpened = onOpened)
    }

    /** Gibt es einen aktuell offenen Mandanten? */
    fun hasOpenCompany(): Boolean = session.current.value != null

    /**
     * Lets the UI free the prepared backup when the wizard is left.
     */
    fun release() {
        releasePrepared()
    }

    private fun releasePrepared() {
        // Close failures are ignored so that prepared and version are always reset
        // afterwards.
        runCatching { _state.value.prepared?.close() }
        _state.update {
            it.copy(prepared = null, version = null)
        }
    }

    override fun onCleared() {
        // Only closes the resource, because the ViewModel is being discarded and its state is no
        // longer observed.
        runCatching { _state.value.prepared?.close() }
    }

    private fun describe(e: Throwable): String {
        // Anything that is not a BackupException has a null kind and falls through to its own
        // message.
        val kind = (e as? BackupException)?.kind
        return when (kind) {
            BackupException.Kind.NOT_A_BACKUP -> "Das ist keine JalleTix-Sicherung."
            BackupException.Kind.NEWER_FORMAT ->
                "Diese Sicherung stammt aus einer neueren Programmversion. Bitte aktualisieren Sie JalleTix."
            BackupException.Kind.NEWER_SCHEMA ->
                "Die Datenstruktur der Sicherung ist neuer als diese Programmversion. Bitte aktualisieren Sie JalleTix."
            BackupException.Kind.TRUNCATED ->
                "Die Sicherung ist unvollständig (Datei abgeschnitten). Bitte eine andere Sicherung wählen."
            // Both kinds get the same message, saying the backup was not restored.
            BackupException.Kind.CORRUPT, BackupException.Kind.HASH_MISMATCH ->
                "Die Sicherung ist beschädigt oder wurde verändert. Sie wurde nicht wiederhergestellt."
            else -> e.message ?: "Unbekannter Fehler."
        }
    }
}
