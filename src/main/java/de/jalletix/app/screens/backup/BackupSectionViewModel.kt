/*
 * Loads the backup settings and the backups of the current workspace into one immutable state
 * flow, and every action ends by rewriting that state. Settings changes go through save, which
 * persists the change and then reloads. Backup, verify and integrity check run through launchBusy
 * on the IO dispatcher: it marks the state busy, turns the block's result into feedback and
 * reloads. Two private flags carry the dialog flow between calls: backupNow sets
 * backupAfterProtection before it opens the protection chooser, and storePassword resumes the
 * backup only if that flag is still set.
 */
package de.jalletix.app.screens.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.screens.settings.SettingsFeedback
import de.jalletix.app.screens.settings.asFeedback
import de.jalletix.app.util.FileChoosers
import de.jalletix.app.util.humanSize
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.backup.BackupEntry
import de.jalletix.domain.backup.BackupException
import de.jalletix.domain.backup.BackupKeyMode
import de.jalletix.domain.backup.BackupKeySource
import de.jalletix.domain.backup.BackupKeyStore
import de.jalletix.domain.backup.BackupKind
import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.backup.VerifyOutcome
import de.jalletix.domain.backup.secretChars
import de.jalletix.domain.notifications.NotificationKind
import de.jalletix.domain.notifications.NotificationService
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.BackupSettings
import de.jalletix.domain.settings.BackupSettingsService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and actions of the "Datensicherung" settings area.
 *
 * The view model owns the dialog flow of the password protection: until a portable
 * secret (password or recovery key) is stored, a backup can only run after the user
 * has chosen a protection.
 */
internal class BackupSectionViewModel(
    private val session: CompanySession,
    private val settingsService: BackupSettingsService,
    private val backups: BackupService,
    private val keyStore: BackupKeyStore,
    private val notifications: NotificationService,
    private val clock: AppClock = SystemAppClock,
) : ViewModel() {
    /**
     * Single source of truth for the screen; every method replaces it through update or copy
     * instead of mutating fields.
     */
    private val _state = MutableStateFlow(BackupSectionState())
    public val state: StateFlow<BackupSectionState> = _state.asStateFlow()

    // A manual retry must not pop the folder dialog again after it was answered.
    private var folderPromptAnswered: Boolean = false

    // Set when a backup waits for the protection flow; resumed once a password is stored.
    private var backupAfterProtection: Boolean = false

    init {
        reload()
    }

    /**
     * Returns without touching the state when no workspace is open or the settings cannot be
     * loaded. The default argument keeps the current feedback, so a plain reload() does not wipe a
     * message.
     */
    public fun reload(feedback: SettingsFeedback? = _state.value.feedback) {
        val workspace = session.current.value ?: return
        val settings = runCatching { settingsService.load() }.getOrNull() ?: return
        // A failing default-folder lookup yields an empty path. The state's folder field always
        // holds this default path, not the custom setting.
        val default = runCatching { backups.defaultFolder().absolutePath }.getOrDefault("")
        val entries = runCatching {
            // A blank custom folder is passed as null, so the list comes from wherever the service
            // looks by default.
            backups.list(workspace.workspaceId, settings.folder?.takeIf { it.isNotBlank() }?.let { File(it) })
        }.getOrDefault(emptyList())
        // The blank check short-circuits, so sameVolume is false without probing File("") when the
        // default folder is unknown.
        val sameVolume = default.isNotBlank() && backups.isOnSameVolumeAsData(File(default))
        _state.update {
            it.copy(
                settings = settings,
                folder = default,
                keyMode = keyStore.getMode(),
                entries = entries,
                feedback = feedback,
                portable = keyStore.isPortable(),
                sameVolume = sameVolume,
            )
        }
    }

    // region settings

    private fun save(change: (BackupSettings) -> BackupSettings, ok: String? = null) {
        // Does nothing before settings have loaded. On success it reloads with the given message,
        // or with null, which clears old feedback.
        val current = _state.value.settings ?: return
        when (val result = settingsService.save(change(current))) {
            is Outcome.Success -> reload(ok?.let { SettingsFeedback(it) })
            is Outcome.Failure -> _state.update { it.copy(feedback = result.error.asFeedback()) }
        }
    }

    /**
     * None of the three setters passes a message, so for example setRetention(5) saves retention 5
     * and then calls reload(null).
     */
    public fun setOnClose(v: Boolean): Unit = save({ it.copy(onClose = v) })

    public fun setInterval(v: String): Unit = save({ it.copy(interval = v) })

    public fun setRetention(v: Int): Unit = save({ it.copy(retention = v) })

    /** Lets the user pick a custom backup folder. */
    public fun chooseFolder() {
        // The chooser starts in the default folder, because state.folder is filled from
        // defaultFolder in reload.
        val current = _state.value.folder.takeIf { it.isNotBlank() }?.let(::File)
        // A cancelled chooser returns null and nothing is saved.
        val picked = FileChoosers.openFolder("Zielordner für Datensicherungen wählen", current) ?: return
        save({ it.copy(folder = picked.absolutePath) }, "Zielordner geändert.")
    }

    /** Returns to the default folder. */
    public fun resetFolder() {
        // An empty string stands for the default folder: reload then lists with null, and
        // backupNow asks the folder question again unless it was already answered.
        save({ it.copy(folder = "") }, "Es wird wieder der Standardordner verwendet.")
    }

    // endregion

    // region protection

    public fun chooseKeyMode(mode: BackupKeyMode) {
        // Picking the active mode again while a portable secret exists is a no-op. Otherwise the
        // pending-backup flag is cleared, so a mode change from the settings never starts a
        // backup. KEYCHAIN opens no dialog.
        if (mode == keyStore.getMode() && keyStore.isPortable()) return
        backupAfterProtection = false
        when (mode) {
            BackupKeyMode.PASSWORD -> _state.update { it.copy(dialog = BackupDialog.NewPassword) }
            BackupKeyMode.RECOVERY_KEY -> createRecoveryKey()
            BackupKeyMode.KEYCHAIN -> {}
        }
    }

    /** Opens the protection chooser: password or recovery key. */
    public fun askProtection() {
        // Opened directly by the user, the chooser must not resume a backup afterwards.
        backupAfterProtection = false
        _state.update { it.copy(dialog = BackupDialog.ChooseProtection) }
    }

    /**
     * Leaves backupAfterProtection untouched, so a chooser opened by backupNow still resumes the
     * backup after storePassword.
     */
    public fun chooseProtectionPassword() {
        _state.update { it.copy(dialog = BackupDialog.NewPassword) }
    }

    /** Creates a recovery key and shows it. */
    public fun createRecoveryKey() {
        // On success the dialog stays open showing the code until recoveryKeyNoted or
        // dismissDialog. On failure the pending backup is dropped and the dialog closes.
        runCatching { keyStore.createRecoveryKey() }
            .onSuccess { code ->
                _state.update { it.copy(dialog = BackupDialog.ShowRecoveryKey(code)) }
            }
            .onFailure { error ->
                backupAfterProtection = false
                _state.update {
                    it.copy(
                        dialog = null,
                        feedback = SettingsFeedback(error.message ?: "Der Schlüssel konnte nicht gespeichert werden.", true),
                    )
                }
            }
    }

    /** Saves the recovery key to a file of the user's choice. */
    public fun saveRecoveryKeyFile(code: String) {
        // A cancelled save dialog returns null and nothing is written.
        val target = FileChoosers.saveFile(
            "Wiederherstellungsschlüssel speichern",
            "JalleTix-Wiederherstellungsschluessel.txt",
        ) ?: return
        // A write failure only sets error feedback; the key dialog stays open so the user can
        // retry or note the key by hand.
        runCatching {
            target.writeText(
                "JalleTix – Wiederherstellungsschlüssel für Datensicherungen\n\n$code\n\n" +
                    "Bitte ausdrucken und getrennt vom Computer aufbewahren. Wer diesen Schlüssel " +
                    "und eine Sicherungsdatei hat, kann die Daten lesen.\n",
            )
        }.onFailure { error ->
            _state.update {
                it.copy(feedback = SettingsFeedback(error.message ?: "Die Datei konnte nicht gespeichert werden.", true))
            }
        }
    }

    /** The user has noted the key: closes the dialog and reports the new protection. */
    public fun recoveryKeyNoted() {
        // Unlike storePassword, finishing the recovery-key flow never resumes a pending backup.
        backupAfterProtection = false
        _state.update { it.copy(dialog = null) }
        reload(
            SettingsFeedback(
                "Wiederherstellungsschlüssel eingerichtet. Neue Sicherungen lassen sich " +
                    "auf jedem Rechner wiederherstellen.",
            ),
        )
    }

    /**
     * Closes the dialog first. After a successful pick the folder is non-blank, so backupNow no
     * longer asks.
     */
    public fun chooseFolderFromDialog() {
        _state.update { it.copy(dialog = null) }
        chooseFolder()
    }

    /** Keeps the default folder and continues the backup. */
    public fun keepDefaultFolder() {
        _state.update { it.copy(dialog = null) }
        // Must be set before backupNow, otherwise the blank-folder check would reopen the same
        // dialog.
        folderPromptAnswered = true
        backupNow()
    }

    /**
     * Stores the password and, only if backupNow was waiting for protection, starts that backup.
     */
    public fun storePassword(chars: CharArray) {
        runCatching { keyStore.storePassword(chars) }
            .onSuccess {
                // The flag is read before being cleared. backupNow runs after reload, so it sees
                // the newly stored secret through keyStore.isPortable.
                val resume = backupAfterProtection
                backupAfterProtection = false
                _state.update { it.copy(dialog = null) }
                reload(SettingsFeedback("Passwort gespeichert. Automatische Sicherungen verwenden es."))
                if (resume) backupNow()
            }
            .onFailure { error ->
                _state.update {
                    it.copy(feedback = SettingsFeedback(error.message ?: "Das Passwort konnte nicht gespeichert werden.", true))
                }
            }
        // Runs after either outcome, so the caller's array is zeroed and cannot be reused.
        chars.fill('\u0000')
    }

    // endregion

    // region actions

    /**
     * Starts a backup. Without a portable secret the protection chooser opens first;
     * while no custom folder is set, the user is asked once whether to keep the default one.
     */
    public fun backupNow() {
        // The checks run in a fixed order: portable secret, then folder choice, then key source.
        // Each one that is missing opens its dialog and stops here.
        if (!keyStore.isPortable()) {
            backupAfterProtection = true
            _state.update { it.copy(dialog = BackupDialog.ChooseProtection) }
            return
        }
        // A null or blank folder counts as the default.
        if (_state.value.settings?.folder.isNullOrBlank() && !folderPromptAnswered) {
            _state.update { it.copy(dialog = BackupDialog.ChooseFolder) }
            return
        }
        // Three outcomes: an exception gives error feedback, null opens the chooser with resume
        // set, and a source starts the job.
        val source: BackupKeySource = try {
            keyStore.automaticSource()
        } catch (e: BackupException) {
            _state.update { it.copy(feedback = SettingsFeedback(e.message ?: "Der Schlüsselbund ist nicht lesbar.", true)) }
            return
        } ?: run {
            // No automatic key source: ask instead of failing.
            backupAfterProtection = true
            _state.update { it.copy(dialog = BackupDialog.ChooseProtection) }
            return
        }
        launchBusy("Sicherung wird erstellt …") {
            try {
                // Retention is passed as null when settings have not loaded.
                val entry = backups.createBackup(
                    source,
                    BackupKind.MANUAL,
                    retention = _state.value.settings?.retention,
                )
                notifications.emit(
                    kind = NotificationKind.SUCCESS,
                    title = "Datensicherung erstellt",
                    sub = entry.file.name,
                    route = "backup",
                    source = "BACKUP",
                )
                SettingsFeedback(
                    "Sicherung erstellt: ${entry.file.name} (${entry.sizeBytes.humanSize()}).",
                )
            } catch (e: Exception) {
                // The message of the exception is used when it has one, else a fixed text. The
                // same text goes to the notification and the inline feedback.
                val deliverable = (e as? BackupException)?.message ?: e.message ?: "Unbekannter Fehler."
                notifications.emit(
                    kind = NotificationKind.ERROR,
                    title = "Datensicherung fehlgeschlagen",
                    sub = deliverable,
                    route = "backup",
                    source = "BACKUP",
                )
                SettingsFeedback("Die Sicherung konnte nicht erstellt werden. $deliverable", true)
            } finally {
                // Wipes the secret whether the backup succeeded or failed.
                source.secretChars()?.fill('\u0000')
            }
        }
    }

    /**
     * Verifies one backup. If it needs a password or the given [password] does not fit,
     * the password dialog opens.
     */
    public fun verify(entry: BackupEntry, password: CharArray? = null) {
        // Runs on the IO dispatcher through launchBusy. Its return value becomes the inline
        // feedback after reload.
        launchBusy("Sicherung wird geprüft …") {
            try {
                val outcome = backups.verify(entry, password)
                when (outcome) {
                    is VerifyOutcome.Ok ->
                        SettingsFeedback("„${entry.file.name}“ ist vollständig und unverändert (Geprüft).")
                    is VerifyOutcome.Failed -> {
                        // Only these two kinds lead to the password dialog. Every other failure is
                        // reported as a damaged backup.
                        val needsPassword =
                            outcome.error.kind == BackupException.Kind.WRONG_PASSWORD ||
                                outcome.error.kind == BackupException.Kind.KEY_MISSING
                        if (needsPassword) {
                            // wrong is true exactly when a password was passed in, meaning
                            // the given password did not fit. Returning null clears the inline
                            // feedback, because reload(null) writes it.
                            _state.update { it.copy(dialog = BackupDialog.AskPassword(entry, wrong = password != null)) }
                            null
                        } else {
                            SettingsFeedback(
                                "„${entry.file.name}“ ist beschädigt: ${outcome.error.message}",
                                true,
                            )
                        }
                    }
                }
            } finally {
                // The password is no longer needed once the worker has finished verifying.
                password?.fill('\u0000')
            }
        }
    }

    /** Checks the database and every existing backup and reports the result. */
    public fun integrityCheck() {
        // The database check runs first, then each existing backup is verified without a password.
        launchBusy("Integrität wird geprüft …") {
            val database = settingsService.integrityCheck()
            // Entries whose file no longer exists are skipped and do not count in results.size.
            val results = _state.value.entries
                .filter { it.exists }
                .map { it to backups.verify(it) }
            // Password-related failures count neither as broken nor as ok. Example: 4 existing
            // backups, 1 ok, 2 needing a password, 0 damaged gives "1 von 4 Sicherungen geprüft".
            val broken = results.filter {
                it.second is VerifyOutcome.Failed &&
                    (it.second as VerifyOutcome.Failed).error.kind != BackupException.Kind.WRONG_PASSWORD &&
                    (it.second as VerifyOutcome.Failed).error.kind != BackupException.Kind.KEY_MISSING
            }
            val okCount = results.count { it.second is VerifyOutcome.Ok }
            when {
                // A database problem outranks broken backups, and only its first three messages
                // are shown.
                !database.ok ->
                    SettingsFeedback(
                        "Die Datenbank meldet Auffälligkeiten: ${database.messages.take(3).joinToString("; ")}. " +
                            "Bitte aus einer Sicherung wiederherstellen.",
                        true,
                    )
                broken.isNotEmpty() ->
                    SettingsFeedback(
                        "Datenbank in Ordnung. ${broken.size} Sicherung(en) sind beschädigt: " +
                            broken.joinToString { it.first.file.name } + ".",
                        true,
                    )
                else ->
                    SettingsFeedback(
                        "Datenbank in Ordnung. $okCount von ${results.size} Sicherungen geprüft.",
                    )
            }
        }
    }

    public fun askDelete(entry: BackupEntry) {
        _state.update { it.copy(dialog = BackupDialog.ConfirmDelete(entry)) }
    }

    public fun delete(entry: BackupEntry) {
        // The dialog closes and the list is reloaded so the deleted entry disappears.
        backups.delete(entry)
        _state.update { it.copy(dialog = null) }
        reload(SettingsFeedback("Sicherung gelöscht."))
    }

    public fun dismissDialog() {
        // Cancelling any dialog also drops a pending backup, so a later storePassword will not
        // start one.
        backupAfterProtection = false
        _state.update { it.copy(dialog = null) }
    }

    // endregion

    private fun launchBusy(label: String, block: suspend () -> SettingsFeedback?) {
        // Only one operation at a time.
        if (_state.value.busy != null) return
        // Clears old feedback so the running label is not mixed with a stale message.
        _state.update { it.copy(busy = label, feedback = null) }
        // Blocking file and crypto work runs off the main thread. The state flow is updated from
        // this worker thread.
        viewModelScope.launch(Dispatchers.IO) {
            val result = try {
                block()
            } catch (e: Exception) {
                SettingsFeedback(e.message ?: "Unbekannter Fehler.", true)
            }
            // Busy is cleared before the reload, and reload then replaces the feedback with the
            // block's result, even when that is null.
            _state.update { it.copy(busy = null) }
            reload(result)
        }
    }
}
