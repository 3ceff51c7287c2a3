package de.jalletix.app.screens.mail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.AppDispatchers
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.validation.EmailValidator
import de.jalletix.domain.mail.DirectSendStatus
import de.jalletix.domain.mail.MailApp
import de.jalletix.domain.mail.SendDocumentUseCase
import de.jalletix.domain.mail.SendDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Steuert den Versand eines Dokuments.
 *
 * Durch `busy` wird verhindert, dass zwei Aktionen gleichzeitig laufen.
 */
class SendDocumentViewModel(
    private val useCase: SendDocumentUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(SendDocumentState())
    val state: StateFlow<SendDocumentState> = _state.asStateFlow()

    /** Zählt Ladevorgänge. Hält einen veralteten Ladevorgang davon ab, den
     * Zustand eines neueren zu überschreiben. */
    private var generation = 0

    /**
     * Lädt Vorschau und Versandoptionen. Jeder Neustart ersetzt einen alten
     * Ladevorgang vollständig.
     */
    fun load(documentId: String) {
        generation += 1
        val mine = generation
        // Replacing the whole state drops the result, errors and edits of the previous document.
        // Only busy carries over, so an action still running for it blocks a parallel one.
        _state.value = SendDocumentState(documentId = documentId, busy = _state.value.busy)

        viewModelScope.launch(AppDispatchers.io) {
            // Dieselbe Hülle wie runAction: buildDraft kann werfen, und
            // ungefangen risse das die Coroutine ab.
            val draft = try {
                useCase.buildDraft(documentId)
            } catch (e: Exception) {
                Outcome.failure(
                    AppError(
                        what = "Die Nachricht konnte nicht vorbereitet werden.",
                        why = "Beim Lesen des Dokuments ist ein Fehler aufgetreten " +
                            "(${e.javaClass.simpleName}).",
                        action = "Bitte erneut versuchen.",
                        dataSaved = true,
                    ),
                )
            }
            // If the status cannot be read, direct sending counts as unavailable. Loading still
            // goes on.
            val direct = try {
                useCase.directSendStatus()
            } catch (e: Throwable) {
                DirectSendStatus(available = false)
            }
            // If the app list cannot be read, it is left empty instead of failing the load.
            val apps = try {
                useCase.mailApps()
            } catch (e: Throwable) {
                emptyList()
            }
            // Nur wenn seit dem Start nicht erneut geladen wurde: Sonst malt der
            // Ladevorgang des Vordokuments in den Zustand des nächsten.
            if (mine != generation) return@launch

            _state.update {
                when (draft) {
                    is Outcome.Success -> it.copy(
                        loading = false,
                        draft = draft.value,
                        to = draft.value.to,
                        subject = draft.value.subject,
                        body = draft.value.body,
                        canSendDirect = direct.available,
                        accountProblem = direct.problem,
                        warning = draft.value.warning,
                        apps = apps,
                    )
                    is Outcome.Failure -> it.copy(loading = false, loadError = draft.error)
                }
            }
        }
    }

    /**
     * Setzt `busy` und leert den Fehler in einem Schritt. Liefert false, wenn
     * bereits eine Aktion läuft.
     */
    private fun tryBegin(): Boolean {
        while (true) {
            val cur = _state.value
            if (cur.busy) return false
            // Retry when another thread changed the state between the read and the swap, so that
            // exactly one caller sets busy and gets true.
            if (_state.compareAndSet(cur, cur.copy(busy = true, error = null))) return true
        }
    }

    /**
     * Editing the recipient clears both the address hint and the general error.
     */
    fun setTo(value: String) = _state.update { it.copy(to = value, toError = null, error = null) }

    fun setSubject(value: String) = _state.update { it.copy(subject = value, error = null) }

    fun setBody(value: String) = _state.update { it.copy(body = value, error = null) }

    /**
     * Direkter Versand im Hintergrund.
     */
    fun send() {
        if (_state.value.busy) return
        val draft = readyDraft() ?: return
        // The busy check above is only a cheap early exit. This call is the one that decides,
        // because another action may have begun after readyDraft ran.
        if (!tryBegin()) return

        val mine = generation
        viewModelScope.launch(AppDispatchers.io) {
            when (val r = runAction { useCase.sendDirect(draft) }) {
                is Outcome.Success -> finish(mine) {
                    it.copy(
                        busy = false,
                        result = SendResult.Sent(recipients = r.value.recipients, markedSent = r.value.markedSent),
                        sentCount = it.sentCount + 1,
                    )
                }
                is Outcome.Failure -> finish(mine) { it.copy(busy = false, error = r.error) }
            }
        }
    }

    /**
     * Öffnet den Entwurf im gewählten Mailprogramm.
     */
    fun openInMailApp(app: MailApp?) {
        if (_state.value.busy) return
        val draft = currentDraft() ?: return
        // Ungültige Adressen melden, bevor das Mailprogramm geöffnet wird.
        PROOF@ do {
            val addresses = SendDraft.parseRecipients(draft.to)
            val badAddress = addresses.firstOrNull { !EmailValidator.isValid(it) } ?: break@PROOF
            _state.update {
                it.copy(toError = "\"$badAddress\" ist keine gültige E-Mail-Adresse.")
            }
            // Stop before tryBegin, so busy is never set when the addresses are rejected.
            return
        } while (false)
        if (!tryBegin()) return

        val mine = generation
        viewModelScope.launch(AppDispatchers.io) {
            when (val r = runAction { useCase.openInMailApp(draft, app) }) {
                is Outcome.Success -> finish(mine) {
                    it.copy(
                        busy = false,
                        result = SendResult.OpenedInMailApp(
                            app = r.value.app,
                            message = r.value.message,
                            canMarkSent = !draft.alreadySent,
                        ),
                    )
                }
                is Outcome.Failure -> finish(mine) { it.copy(busy = false, error = r.error) }
            }
        }
    }

    /**
     * Bestätigung der Nutzerin, dass die Nachricht den Postausgang verlassen hat.
     */
    fun markAsSent() {
        val s = _state.value
        if (s.busy) return
        val app = (s.result as? SendResult.OpenedInMailApp) ?: return
        // A result that is already marked is not marked again, so sentCount grows only once for
        // it.
        if (app.marked) return
        val id = s.documentId ?: return
        if (!tryBegin()) return

        val mine = generation
        viewModelScope.launch(AppDispatchers.io) {
            when (val r = runAction { useCase.markAsSent(id) }) {
                is Outcome.Success -> finish(mine) {
                    it.copy(
                        busy = false,
                        result = app.copy(marked = true),
                        sentCount = it.sentCount + 1,
                    )
                }
                is Outcome.Failure -> finish(mine) { it.copy(busy = false, error = r.error) }
            }
        }
    }

    /**
     * Writes an action's result, unless another document was loaded since it began
     * ([mine] is then stale): that document only gets busy cleared.
     */
    private fun finish(mine: Int, change: (SendDocumentState) -> SendDocumentState) =
        _state.update { if (mine != generation) it.copy(busy = false) else change(it) }

    /**
     * Führt einen Aufruf so aus, dass keine Ausnahme die Coroutine abreißt;
     * ein Fehler wird zu einer verständlichen Meldung.
     */
    private fun <T> runAction(block: () -> Outcome<T>): Outcome<T> = try {
        block()
    } catch (e: Exception) {
        Outcome.failure(
            AppError(
                what = "Die Aktion ist fehlgeschlagen.",
                why = "Es ist ein unerwarteter Fehler aufgetreten " +
                    "(${e.javaClass.simpleName}).",
                action = "Bitte erneut versuchen.",
                dataSaved = true,
            ),
        )
    }

    private fun currentDraft(): SendDraft? {
        val s = _state.value
        // The fields the user edited replace those of the loaded draft. This is null while loading
        // or after a failed load.
        return s.draft?.copy(to = s.to, subject = s.subject, body = s.body)
    }

    /** Entwurf mit eingetragenem „An", oder Nachricht unter dem Feld. */
    private fun readyDraft(): SendDraft? {
        val draft = currentDraft() ?: return null
        val addresses = SendDraft.parseRecipients(draft.to)
        val badAddress = addresses.isEmpty()
            .let { if (it) "Bitte eine Empfänger-Adresse eintragen."
                   else addresses.firstOrNull { a -> !EmailValidator.isValid(a) }
                       ?.let { a -> "\"$a\" ist keine gültige E-Mail-Adresse." } }
        if (badAddress != null) {
            // This sets only toError and leaves error as it is. setTo clears it again.
            _state.update { it.copy(toError = badAddress) }
            return null
        }
        // A missing subject is reported through error, not toError, and it blocks only
        // direct sending.
        if (draft.subject.isBlank()) {
            _state.update {
                it.copy(
                    error = AppError(
                        what = "Der Betreff fehlt.",
                        why = "Ohne Betreff landet die Nachricht schnell im Spam-Ordner.",
                        action = "Bitte einen Betreff eintragen.",
                        dataSaved = true,
                    ),
                )
            }
            return null
        }
        return draft
    }
}
