/*
 * Drives the email settings screen by holding one immutable EmailSectionState in a StateFlow and
 * replacing it only through copy-based updates. Account actions (save, remove, connection test)
 * run on the IO dispatcher against the account store and mail transport. Each either writes
 * keychain feedback into the state or ends by calling reload, which rereads the account, whether a
 * password exists and the saved templates, and clears unsaved input. Template actions run
 * synchronously on the caller's thread. Template edits are kept per document type in templateEdits
 * until saving or resetting moves the stored text into savedTemplates.
 */
package de.jalletix.app.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.AppDispatchers
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.data.secret.SecretAccessDeniedException
import de.jalletix.domain.logging.Log
import de.jalletix.domain.mail.ConfiguredEmailAccount
import de.jalletix.domain.mail.EmailAccount
import de.jalletix.domain.mail.EmailAccountStore
import de.jalletix.domain.mail.EmailTemplate
import de.jalletix.domain.mail.EmailTemplateService
import de.jalletix.domain.mail.MailPasswordUnavailableException
import de.jalletix.domain.mail.MailProvider
import de.jalletix.domain.mail.MailTransport
import de.jalletix.domain.numbering.NumberSequenceDocType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hält den E-Mail-Bereich der Einstellungen: Konto, Provider,
 * Schlüsselbund-Schritte und Vorlagen.
 */
class EmailSectionViewModel(
    private val store: EmailAccountStore,
    private val templates: EmailTemplateService,
    private val transport: MailTransport,
) : ViewModel() {

    /**
     * Only this class writes the state; callers see it through the read-only view below.
     */
    private val _state = MutableStateFlow(EmailSectionState())
    internal val state: StateFlow<EmailSectionState> = _state.asStateFlow()

    init {
        // Until this first load finishes, observers see the default EmailSectionState.
        reload()
    }

    /**
     * Lädt Konto, Passwortstatus und gespeicherte Vorlagen neu. Eine
     * übergebene Rückmeldung hat Vorrang vor einem Schlüsselbund-Fehler.
     */
    internal fun reload(accountFeedback: SettingsFeedback? = null) {
        viewModelScope.launch(AppDispatchers.io) {
            // Any load failure quietly falls back to an empty EmailAccount with no feedback. Only
            // the password check below reports a keychain problem.
            val account = runCatching { store.load() }.getOrDefault(EmailAccount())
            var keychainFeedback: SettingsFeedback? = null
            // A failed password check counts as "no password" and records feedback instead of
            // aborting the reload.
            val hasPassword = try {
                store.hasPassword()
            } catch (cause: Exception) {
                keychainFeedback = keychainError(
                    "Das Passwort konnte nicht aus dem Schlüsselbund gelesen werden.", cause
                ).asFeedback()
                false
            }
            val saved = runCatching {
                // One entry per type in templates.types. If reading any single template throws,
                // the whole map becomes empty.
                templates.types.associateWith { type -> templates.template(type) }
            }.getOrDefault(emptyMap())
            // Reload always empties the password field and templateEdits, so unsaved template
            // edits are lost. Feedback from the caller wins: after a save, "Gespeichert" hides a
            // keychain read error.
            _state.update {
                it.copy(
                    saved = account,
                    account = account,
                    hasPassword = hasPassword,
                    password = "",
                    accountFeedback = accountFeedback ?: keychainFeedback,
                    savedTemplates = saved,
                    templateEdits = emptyMap(),
                )
            }
        }
    }

    /** Verweigerter Zugriff und gesperrter Schlüsselbund erhalten verschiedene Hinweise. */
    private fun keychainError(what: String, cause: Throwable? = null): AppError =
        if (cause is MailPasswordUnavailableException || cause is SecretAccessDeniedException) {
            // Both exception types get the "access denied" message. Any other cause, including
            // none, gets the locked or unreachable message.
            AppError(
                what,
                "JalleTix darf das E-Mail-Passwort nicht aus dem Schlüsselbund lesen.",
                "Bestätigen Sie die Abfrage des Schlüsselbunds mit „Immer erlauben“ und versuchen Sie es erneut. Ihre bisherigen Einstellungen sind unverändert.",
                true,
            )
        } else {
            AppError(
                what,
                "Der Schlüsselbund des Systems ist gesperrt oder nicht erreichbar.",
                "Entsperren Sie den Schlüsselbund und versuchen Sie es erneut. Ihre bisherigen Einstellungen sind unverändert.",
                true,
            )
        }

    fun discardAccountEdits() {
        // Returns the form to the last loaded account and discards any typed password.
        _state.update { it.copy(account = it.saved, password = "", accountFeedback = null) }
    }

    fun edit(change: (EmailAccount) -> EmailAccount) {
        // Each edit clears old account feedback so that a stale error or success message
        // disappears.
        _state.update { it.copy(account = change(it.account), accountFeedback = null) }
    }

    fun selectProvider(p: MailProvider) {
        // Goes through edit, so changing the provider also clears feedback.
        edit { it.withProvider(p) }
    }

    fun setPassword(value: String) {
        _state.update { it.copy(password = value, accountFeedback = null) }
    }

    /** Speichert das Konto; ein leeres Passwortfeld übergibt kein Passwort. */
    fun saveAccount() {
        // This snapshot is what gets saved. Edits made while the coroutine runs are overwritten by
        // the reload that follows.
        val s = _state.value
        // A non-null problem message from the account blocks saving and is shown as an error.
        s.account.problem()?.let { problem ->
            _state.update { it.copy(accountFeedback = SettingsFeedback(problem, error = true)) }
            return
        }
        viewModelScope.launch(AppDispatchers.io) {
            try {
                // Per the contract above, an empty field becomes null.
                store.save(s.account, s.password.ifEmpty { null })
            } catch (cause: Exception) {
                // Only the exception's class name is logged, not its message.
                Log.warn("Mail", "Schlüsselbund-Fehler beim Speichern des " + "Kontos (${cause.javaClass.simpleName})")
                _state.update {
                    it.copy(
                        accountFeedback = keychainError(
                            "Das Passwort konnte nicht im Schlüsselbund gespeichert werden.", cause
                        ).asFeedback()
                    )
                }
                // No reload on failure, so the user's unsaved edits stay in the form.
                return@launch
            }
            // Rechecked after saving to pick the message. A failing check counts as no password,
            // which gives the "cannot send yet" note.
            val hasPassword = runCatching { store.hasPassword() }.getOrDefault(false)
            reload(
                if (hasPassword)
                    SettingsFeedback("Gespeichert. Das Passwort liegt im Schlüsselbund " +
                        "Ihres Systems.")
                else SettingsFeedback(
                    "Gespeichert. Ohne Passwort ist direktes Senden noch nicht möglich.",
                    error = false)
            )
        }
    }

    /** Konto entfernen. */
    fun removeAccount() {
        viewModelScope.launch(AppDispatchers.io) {
            try {
                // On failure the state keeps the account as shown and only gains feedback.
                store.clear()
            } catch (cause: Exception) {
                Log.warn("Mail", "Schlüsselbund-Fehler beim Entfernen des " + "Kontos (${cause.javaClass.simpleName})")
                _state.update {
                    it.copy(
                        accountFeedback = keychainError(
                            "Das Konto konnte nicht vollständig entfernt werden.", cause
                        ).asFeedback()
                    )
                }
                return@launch
            }
            // Reload after clearing shows whatever the store loads now, together with this
            // message.
            reload(SettingsFeedback("Das E-Mail-Konto wurde entfernt."))
        }
    }

    /**
     * Verbindung und Anmeldung prüfen, ohne etwas zu senden. Ist das
     * Passwortfeld leer, wird das gespeicherte Passwort verwendet.
     */
    fun testConnection() {
        val s = _state.value
        // Same validation as saveAccount. An invalid account is never sent to the transport.
        s.account.problem()?.let { problem ->
            _state.update { it.copy(accountFeedback = SettingsFeedback(problem, error = true)) }
            return
        }
        // Set before launching so the UI can show progress at once. Each exit path in the
        // coroutine sets testing back to false.
        _state.update { it.copy(testing = true, accountFeedback = null) }
        viewModelScope.launch(AppDispatchers.io) {
            val password = try {
                // A typed password takes precedence over the stored one. A missing stored password
                // becomes "" and leads to the prompt below.
                s.password.ifEmpty { store.password() ?: "" }
            } catch (cause: Exception) {
                _state.update {
                    it.copy(
                        testing = false,
                        accountFeedback = keychainError(
                            "Das Passwort konnte nicht aus dem Schlüsselbund gelesen werden.", cause
                        ).asFeedback()
                    )
                }
                return@launch
            }
            if (password.isEmpty()) {
                _state.update {
                    it.copy(
                        testing = false,
                        accountFeedback = SettingsFeedback("Bitte das Passwort eintragen.", error = true)
                    )
                }
                return@launch
            }
            // The password is only used for this test and is not stored.
            val outcome = transport.testConnection(ConfiguredEmailAccount(s.account, password))
            _state.update {
                val feedback = when (outcome) {
                    is Outcome.Success ->
                        SettingsFeedback("Die Anmeldung beim Mail-Server hat geklappt.")
                    is Outcome.Failure -> outcome.error.asFeedback()
                }
                it.copy(testing = false, accountFeedback = feedback)
            }
        }
    }

    fun selectTemplateType(type: NumberSequenceDocType) {
        // Switching type keeps the pending edits of other types in templateEdits.
        _state.update { it.copy(templateType = type, templateFeedback = null) }
    }

    fun editTemplate(change: (EmailTemplate) -> EmailTemplate) {
        _state.update {
            it.copy(
                templateEdits = it.templateEdits + (it.templateType to change(it.template)),
                templateFeedback = null,
            )
        }
    }

    fun saveTemplate() {
        val s = _state.value
        // Runs synchronously on the calling thread, unlike the account actions.
        when (val saved = templates.save(s.templateType, s.template)) {
            is Outcome.Success -> {
                // Reread after saving so that savedTemplates holds the stored form of the template
                // rather than the edited text.
                val fresh = templates.template(s.templateType)
                _state.update {
                    it.copy(
                        savedTemplates = it.savedTemplates + (s.templateType to fresh),
                        templateEdits = it.templateEdits - s.templateType,
                        templateFeedback = SettingsFeedback("Vorlage gespeichert."),
                    )
                }
            }
            is Outcome.Failure -> _state.update { it.copy(templateFeedback = saved.error.asFeedback()) }
        }
    }

    fun resetTemplate() {
        val type = _state.value.templateType
        // Whatever reset returns becomes the saved template, and any pending edit for this type is
        // dropped.
        val reset = templates.reset(type)
        _state.update {
            it.copy(
                savedTemplates = it.savedTemplates + (type to reset),
                templateEdits = it.templateEdits - type,
                templateFeedback = SettingsFeedback("Der Standardtext wurde wiederhergestellt."),
            )
        }
    }
}
