/*
 * Drives the license prompt shown after the trial ends. reset rebuilds the whole state with a
 * reason text and, in store builds, loads the price in the background. activate sends a typed key,
 * and buyFromStore/restoreFromStore go through runStore. Every result is written into the one
 * state flow via copy, and the busy and storeBusy flags stop requests from overlapping.
 */
package de.jalletix.app.screens.licensing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.about.AppLinks
import de.jalletix.app.util.AppDispatchers
import de.jalletix.core.error.Outcome
import de.jalletix.domain.AppInfo
import de.jalletix.domain.licensing.LicenseService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LicensePromptViewModel(private val licenses: LicenseService) : ViewModel() {

    private val store = StoreActions(licenses)

    internal val _state = MutableStateFlow(LicensePromptState())
    val state: StateFlow<LicensePromptState> = _state.asStateFlow()

    fun reset() {
        // If current() throws or returns null, the generic trial-ended reason is used.
        val e = runCatching { licenses.current() }.getOrNull()
        val reason = when {
            e == null -> "Die Testphase ist beendet."
            e.trial.endedByInvoices -> "In der Testphase wurden bereits ${e.trial.invoicesMax} Rechnungen erstellt."
            else -> "Die ${licenses.limits.trialDays} Tage Testphase sind abgelaufen."
        }
        // Replacing the state drops earlier input, errors and the activated flag.
        _state.value = LicensePromptState(reason = reason)
        if (AppInfo.isAppStore()) {
            viewModelScope.launch(AppDispatchers.io) {
                val p = store.price()
                // The price arrives asynchronously, and update keeps any fields changed meanwhile.
                _state.update { it.copy(price = p) }
            }
        }
    }

    /** App-Store-Kauf direkt im Programm. */
    fun buyFromStore() = runStore { store.buy() }

    /** Bereits gekaufte Lizenz wiederherstellen. */
    fun restoreFromStore() = runStore { store.restore() }

    private fun runStore(action: () -> StoreUiResult) {
        val s = _state.value
        // Either flag blocks this, so a store action never starts while a key activation or
        // another store action is pending.
        if (s.busy || s.storeBusy) return
        _state.update { it.copy(storeBusy = true, error = null, info = null) }
        viewModelScope.launch(AppDispatchers.io) {
            when (val r = action()) {
                is StoreUiResult.Unlocked -> _state.update { it.copy(storeBusy = false, activated = true) }
                is StoreUiResult.Info -> _state.update { it.copy(storeBusy = false, info = r.message) }
                is StoreUiResult.Error -> _state.update { it.copy(storeBusy = false, error = r.message) }
            }
        }
    }

    fun openKey() = _state.update { it.copy(keyOpen = true, error = null) }
    /**
     * Input is cut to 40 characters, and any edit clears the previous error.
     */
    fun editKey(v: String) = _state.update { it.copy(keyInput = v.take(40), error = null) }

    /** Öffnet den (externen) Shop, in dem der Lizenz-Schlüssel erworben wird. */
    fun buy() = AppLinks.open(licenses.limits.shopUrl)

    fun activate() {
        val s = _state.value
        if (s.busy || s.keyInput.isBlank()) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch(AppDispatchers.io) {
            // Uses the snapshot s, so edits made after the tap do not change the key that is sent.
            when (val r = licenses.activate(s.keyInput)) {
                is Outcome.Success -> _state.update {
                    it.copy(busy = false, keyInput = "", activated = true)
                }
                is Outcome.Failure -> {
                    // Joins the non-blank parts with a space, so an empty action leaves only the
                    // what text.
                    val msg = listOf(r.error.what, r.error.action).filter { it.isNotBlank() }.joinToString(" ")
                    _state.update { it.copy(busy = false, error = msg) }
                }
            }
        }
    }
}
