/*
 * Drives the edit, save and discard cycle of the accounting settings section through one state
 * flow. Each reload replaces the whole state, so saved and draft start equal and feedback becomes
 * the one passed in. Edits change only the draft and clear feedback. A successful save reloads
 * with a confirmation, while a failed one keeps the draft and shows the error.
 */
package de.jalletix.app.screens.settings

import androidx.lifecycle.ViewModel

import de.jalletix.core.error.Outcome
import de.jalletix.domain.settings.AccountingSettings
import de.jalletix.domain.settings.AccountingSettingsService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AccountingSectionViewModel(
    private val service: AccountingSettingsService,
) : ViewModel() {

    private val _state = MutableStateFlow(AccountingSectionState())
    val state: StateFlow<AccountingSectionState> = _state.asStateFlow()

    init { reload() }

    fun reload(feedback: SettingsFeedback? = null) {
        // A failed load leaves both saved and draft null, so edit and save do nothing until a
        // reload succeeds.
        val settings = runCatching { service.load() }.getOrNull()
        _state.value = AccountingSectionState(saved = settings, draft = settings, feedback = feedback)
    }

    fun edit(change: (AccountingSettings) -> AccountingSettings) {
        _state.update { s -> s.draft?.let { s.copy(draft = change(it), feedback = null) } ?: s }
    }

    fun save() {
        val draft = _state.value.draft ?: return
        when (val r = service.save(draft)) {
            is Outcome.Success -> reload(SettingsFeedback("Einstellungen gespeichert. Die \u00c4nderung wurde im Protokoll vermerkt."))
            is Outcome.Failure -> _state.update { it.copy(feedback = r.error.asFeedback()) }
        }
    }

    fun discard() = reload()
}
