package de.jalletix.app.screens.company

import de.jalletix.domain.company.CompanyKeyUnavailableException
import de.jalletix.domain.logging.Log
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Öffnet eine Firma-Datenbank und meldet, wenn ihr Schlüssel nicht
 * abgerufen werden kann.
 */
class CompanyOpener(
    private val session: CompanySession,
) {
    private val _problem = MutableStateFlow<CompanyKeyPrompt?>(null)

    /**
     * Ein Öffnen, das am fehlenden Schlüssel scheiterte, soweit noch nicht
     * behoben. Er ist ein Zustand, keine Meldung.
     */
    val problem: StateFlow<CompanyKeyPrompt?> = _problem.asStateFlow()

    fun dismissProblem() {
        _problem.value = null
    }

    /**
     * Öffnet eine Firma-Datenbank und zeigt ein Scheitern an.
     *
     * @param report `false`, wo der Aufrufer das Scheitern selbst anzeigt.
     */
    fun open(
        workspaceId: String,
        integrityCheck: Boolean = true,
        report: Boolean = true,
        onOpened: () -> Unit = {},
    ): Boolean = try {
        session.open(workspaceId, integrityCheck)
        if (session.isOpen) {
            // Clears a prompt left by an earlier failure, so a successful retry also closes the hint.
            _problem.value = null
            onOpened()
            true
        } else {
            false
        }
    } catch (e: CompanyKeyUnavailableException) {
        Log.warn("Company", "Schlüssel der Firma nicht verfügbar (${e.reason})")
        // The retry always passes report = true, so it shows a new prompt even when this call was
        // told not to report.
        if (report) report(e) { open(workspaceId, integrityCheck, true, onOpened) }
        false
    } catch (e: Exception) {
        // Other failures are only logged; they never raise a prompt and leave any current one as
        // it is.
        Log.error("Company", "Firma konnte nicht geöffnet werden", e)
        false
    }


    /**
     * Öffnet die erste erreichbare Firma der Reihe nach und meldet die
     * erste übersprungene.
     */
    fun openFirstAvailable(
        workspaceIds: List<String>,
        integrityCheck: Boolean = false,
        onOpened: () -> Unit = {},
    ): Boolean {
        var firstFailure: CompanyKeyUnavailableException? = null
        for (id in workspaceIds) {
            try {
                session.open(id, integrityCheck)
                // open can return without throwing and still leave the session closed; then only a
                // failed integrity check ends the loop early.
                if (session.isOpen) {
                    onOpened()
                    // Reported only after onOpened; its retry opens the skipped company with the
                    // integrity check on.
                    firstFailure?.let { report(it) { open(it.workspaceId, onOpened = onOpened) } }
                    return true
                }
                // Scheitert die Prüfung, stoppt der Rückfall.
                if (session.integrityFailure.value != null) return false
            } catch (e: CompanyKeyUnavailableException) {
                // Gemeldet wird die erste übersprungene, nicht die jüngste.
                Log.warn("App", "Schlüssel der Firma nicht verfügbar (${e.reason}) - nächste Firma wird versucht")
                if (firstFailure == null) firstFailure = e
            } catch (e: Exception) {
                Log.error("App", "Firma konnte nicht geöffnet werden", e)
            }
        }
        firstFailure?.let { report(it) { open(it.workspaceId, onOpened = onOpened) } }
        return false
    }

    fun report(e: CompanyKeyUnavailableException, retry: () -> Unit) {
        // Replaces any pending prompt, so only one is held at a time.
        _problem.value = CompanyKeyPrompt(e, retry)
    }
}
