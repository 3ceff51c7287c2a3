package de.jalletix.app.screens.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shell.companySubtitleKey
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel für den Mandanten-Wechsler.
 */
class CompanySwitcherViewModel(
    private val session: CompanySession,
    private val prefs: AppPreferences? = null,
    private val navigator: Navigator? = null,
    private val opener: CompanyOpener = CompanyOpener(session),
) : ViewModel() {

    private val _state = MutableStateFlow(CompanySwitcherUiState())
    val state: StateFlow<CompanySwitcherUiState> = _state.asStateFlow()

    init {
        // Bei jeder Änderung des geöffneten Mandanten werden Liste, Untertitel und Logos neu geladen.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled. A null open leaves currentCompanyId null, so
            // no entry counts as selected.
            session.current.collect { open ->
                val all = session.list()
                // Each emission replaces the whole state. Without prefs, subtitles stays
                // empty; companies with no logo file are left out of logos rather than mapped
                // to null.
                _state.value = CompanySwitcherUiState(
                    companies = all,
                    currentCompanyId = open?.workspaceId,
                    subtitles = all.mapNotNull { c ->
                        prefs?.get(companySubtitleKey(c.id))?.let { c.id to it }
                    }.toMap(),
                    logos = all.mapNotNull { c ->
                        session.logoFile(c.id)?.let { c.id to it.absolutePath }
                    }.toMap(),
                )
            }
        }
    }

    /** Bereits ausgewählten Workspace per Klick neu zu wählen hat keine Wirkung. */
    fun switchTo(companyId: String) {
        if (companyId == _state.value.currentCompanyId) return
        // Ist ein Navigator vorhanden, läuft das Öffnen über dessen leaving-Callback.
        val proceed = { opener.open(companyId) { navigator?.resetTo(Route.Dashboard) }; Unit }
        // Without a navigator the company opens at once, and the completion callback does nothing
        // because resetTo is only reached through navigator?.
        if (navigator != null) navigator.leaving(proceed) else proceed()
    }
}
