/*
 * Holds the company-profile settings section as observable state with a saved copy and an editable
 * draft, both loaded from the service. Edits change only the draft, while save validates it,
 * writes it and then reloads so both copies match the stored profile. Logo import and removal set
 * the logo path in both copies at once and increase a counter that reload carries forward.
 */
package de.jalletix.app.screens.settings

import androidx.lifecycle.ViewModel
import de.jalletix.app.util.FileChoosers
import de.jalletix.core.error.Outcome
import de.jalletix.domain.settings.CompanyProfile
import de.jalletix.domain.settings.CompanyProfileService
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CompanySectionViewModel(private val service: CompanyProfileService) : ViewModel() {
    private val _state = MutableStateFlow(CompanySectionState())
    val state: StateFlow<CompanySectionState> = _state.asStateFlow()

    init {
        reload()
    }

    fun reload() {
        // A failing load leaves the section without a profile instead of crashing.
        val profile = runCatching { service.load() }.getOrNull()
        // Clears errors and feedback but keeps logoVersion, so the counter only ever grows across
        // reloads.
        _state.value = CompanySectionState(saved = profile, draft = profile, logoVersion = _state.value.logoVersion)
    }

    fun edit(change: (CompanyProfile) -> CompanyProfile) = _state.update { state ->
        val current = state.draft ?: return@update state
        val next = change(current)
        // Only re-validate fields that already show an error.
        val errors = if (state.errors.isEmpty()) state.errors else service.validate(next).filterKeys { it in state.errors }
        state.copy(draft = next, errors = errors, feedback = null)
    }

    fun save() {
        val draft = _state.value.draft ?: return
        val errors = service.validate(draft)
        if (errors.isNotEmpty()) {
            // Storing every error here is what lets edit re-check these fields as the user types.
            _state.update { it.copy(errors = errors, feedback = SettingsFeedback("Bitte die markierten Felder korrigieren.", true)) }
            return
        }
        when (val result = service.save(draft)) {
            is Outcome.Success -> {
                // Reloading shows what the service stored rather than the draft as typed.
                val profile = service.load()
                _state.update { it.copy(saved = profile, draft = profile, errors = emptyMap(), feedback = SettingsFeedback("Firmendaten gespeichert.")) }
            }
            is Outcome.Failure -> _state.update { it.copy(feedback = result.error.asFeedback()) }
        }
    }

    fun discard() = reload()

    fun uploadLogo() {
        val file = FileChoosers.openFile("Logo wählen", listOf("png", "jpg", "jpeg")) ?: return
        importLogo(file)
    }

    /** Imports a chosen logo file. */
    fun importLogo(file: File) {
        when (val result = service.importLogo(file)) {
            is Outcome.Success -> _state.update {
                it.copy(
                    saved = it.saved?.copy(logoPath = result.value),
                    draft = it.draft?.copy(logoPath = result.value),
                    feedback = SettingsFeedback("Logo übernommen."),
                    logoVersion = it.logoVersion + 1,
                )
            }
            is Outcome.Failure -> _state.update { it.copy(feedback = result.error.asFeedback()) }
        }
    }

    fun removeLogo() {
        // The service call runs first, then the path is cleared in both copies.
        service.removeLogo()
        _state.update {
            it.copy(
                saved = it.saved?.copy(logoPath = null),
                draft = it.draft?.copy(logoPath = null),
                feedback = SettingsFeedback("Logo entfernt."),
                logoVersion = it.logoVersion + 1,
            )
        }
    }
}
