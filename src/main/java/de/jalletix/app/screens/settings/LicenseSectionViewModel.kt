/*
 * Drives the licence section of the settings screen through one immutable LicenseSectionState held
 * in a StateFlow that the UI observes. Every action changes it by copying the state inside update.
 * Calls to LicenseService or StoreActions that may block run on the IO dispatcher in
 * viewModelScope and usually end in reload, which rereads the entitlement and limits and clears
 * busy. The busy flag stops a second activation or store purchase from starting while one is in
 * flight. File import, browser links and legal texts run on the calling thread.
 */
package de.jalletix.app.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.screens.licensing.StoreActions
import de.jalletix.app.screens.licensing.StoreUiResult
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.util.FileChoosers
import de.jalletix.core.error.Outcome
import de.jalletix.domain.AppInfo
import de.jalletix.domain.licensing.DeviceIdentity
import de.jalletix.domain.licensing.LicenseService
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hält den Lizenz-Abschnitt der Einstellungen: Lizenzstand aus dem [LicenseService], Schlüsseleingabe,
 * Aktivierung, Lizenzdatei, Rechtstexte und die App-Store-Käufe über [StoreActions].
 */
internal class LicenseSectionViewModel(
    private val licenses: LicenseService,
    private val device: DeviceIdentity,
) : ViewModel() {

    /**
     * Built from the same licenses instance that the rest of this class reads and changes.
     */
    private val store = StoreActions(licenses)

    private val _state = MutableStateFlow(LicenseSectionState())
    val state: StateFlow<LicenseSectionState> = _state.asStateFlow()

    init {
        // The first reload fills the state as soon as the view model is created. The listener
        // registered next keeps it current after that.
        reload()
        // A change of the licence or the trial count (a finalized invoice) shows at once; the
        // unsubscribe runs when the view model is cleared.
        licenses.addChangeListener { reload() }.let { unsubscribe -> addCloseable { unsubscribe() } }
        // Preis aus dem Store (nur im App-Store-Build).
        if (AppInfo.isAppStore()) {
            // This is the only place price is set, so outside App-Store builds it keeps the
            // default value of LicenseSectionState.
            viewModelScope.launch(AppDispatchers.io) {
                val price = store.price()
                _state.update { it.copy(price = price) }
            }
        }
    }

    /** Lädt das aktuelle Lizenzbild neu. Ohne neue Rückmeldung bleibt die bisherige stehen. */
    fun reload(feedback: SettingsFeedback? = null) {
        // busy is reset here, so every path that calls reload ends its busy phase once fresh
        // licence data has arrived. A null feedback keeps the current message, so a refresh fired
        // by the change listener does not wipe a success text.
        viewModelScope.launch(AppDispatchers.io) {
            val entitlement = licenses.current()
            val limits = licenses.limits
            _state.update {
                it.copy(
                    entitlement = entitlement,
                    deviceName = device.name,
                    maxDevices = limits.maxDevices,
                    trialDays = limits.trialDays,
                    trialInvoices = limits.trialInvoices,
                    busy = false,
                    feedback = feedback ?: it.feedback,
                )
            }
        }
    }

    // ---- Schlüsseleingabe ----------------------------------------------------------------

    fun openKey() = _state.update { it.copy(feedback = null, keyOpen = true) }

    /** "Vollversion kaufen" (App-Store). */
    fun buyFromStore() = runStore { store.buy() }

    /** "Kauf wiederherstellen" (App-Store). */
    fun restoreFromStore() = runStore { store.restore() }

    /** Führt eine Store-Aktion ([StoreActions.buy]/[StoreActions.restore]) aus und setzt die Rückmeldung. */
    private fun runStore(action: () -> StoreUiResult) {
        // A second tap during a running purchase or restore is ignored.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, feedback = null) }
        viewModelScope.launch(AppDispatchers.io) {
            // action is called synchronously inside the IO coroutine. In the Unlocked branch,
            // reload both shows the message and clears busy.
            when (val result = action()) {
                is StoreUiResult.Unlocked -> reload(SettingsFeedback(result.message))
                is StoreUiResult.Info -> {
                    reload()
                    _state.update {
                        // An Info result without a message leaves no feedback. busy is cleared
                        // here directly instead of waiting for the reload above.
                        it.copy(busy = false, feedback = result.message?.let { msg -> SettingsFeedback(msg) })
                    }
                }
                is StoreUiResult.Error ->
                    _state.update { it.copy(busy = false, feedback = SettingsFeedback(result.message, true)) }
            }
        }
    }

    /**
     * Input is capped at 40 characters, so pasting 45 characters keeps only the first 40.
     */
    fun editKey(v: String) = _state.update { it.copy(keyInput = v.take(40), feedback = null) }

    // ---- Lizenzschlüssel aktivieren / deaktivieren ---------------------------------------

    /** Aktiviert den eingegebenen Lizenzschlüssel. */
    fun activate() {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, feedback = null) }
        viewModelScope.launch(AppDispatchers.io) {
            // The key is read when the coroutine runs and is emptied only on success, so a
            // rejected key stays in the field to be corrected.
            when (val result = licenses.activate(_state.value.keyInput)) {
                is Outcome.Success -> {
                    _state.update { it.copy(keyInput = "") }
                    reload(SettingsFeedback("Lizenz aktiviert. Vielen Dank für Ihren Kauf!"))
                }
                is Outcome.Failure ->
                    _state.update { it.copy(busy = false, feedback = result.error.asFeedback()) }
            }
        }
    }

    /**
     * These two only toggle the confirmation dialog. deactivate resets the flag itself.
     */
    fun askDeactivate() = _state.update { it.copy(confirmDeactivate = true) }
    fun cancelDeactivate() = _state.update { it.copy(confirmDeactivate = false) }

    /** Gibt eine Aktivierung zurück – danach lässt sich der Schlüssel woanders nutzen. */
    fun deactivate() {
        _state.update { it.copy(busy = true, confirmDeactivate = false, feedback = null) }
        viewModelScope.launch(AppDispatchers.io) {
            when (val result = licenses.deactivate()) {
                is Outcome.Success ->
                    reload(
                        SettingsFeedback(
                            "Dieser Computer wurde deaktiviert. Der Lizenzschlüssel kann jetzt auf einem anderen Computer aktiviert werden.",
                        ),
                    )
                is Outcome.Failure ->
                    _state.update { it.copy(busy = false, feedback = result.error.asFeedback()) }
            }
        }
    }

    // ---- Links ---------------------------------------------------------------------------

    /** "Lizenz kaufen" – öffnet die Shop-Seite im Standardbrowser. */
    fun buy() = openUrl(licenses.limits.shopUrl)

    /** Öffnet das Lizenzverwaltung-Portal im Standardbrowser. */
    fun openPortal() = openUrl(licenses.limits.portalUrl)

    private fun openUrl(url: String) {
        // runCatching covers both a malformed address (URISyntaxException) and a platform without
        // Desktop browsing support. The message includes the address so the user can open it by
        // hand.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
            .onFailure {
                _state.update {
                    it.copy(
                        feedback = SettingsFeedback(
                            "Der Browser konnte nicht geöffnet werden. Adresse: $url",
                            true,
                        ),
                    )
                }
            }
    }

    // ---- Lizenzdatei importieren ---------------------------------------------------------

    /** Liest eine Lizenzdatei ein. */
    fun importFile() {
        // openFile returns null when the dialog is cancelled. licenses.import then runs on the
        // calling thread.
        val file = FileChoosers.openFile(
            "Lizenzdatei importieren",
            listOf("rdlicense", "json", "txt"),
        ) ?: return // Dialog abgebrochen - keine Rückmeldung
        // busy is never set on this path, so the failure branch only changes feedback.
        when (val result = licenses.import(file)) {
            is Outcome.Success -> reload(SettingsFeedback("Lizenzdatei übernommen."))
            is Outcome.Failure -> _state.update { it.copy(feedback = result.error.asFeedback()) }
        }
    }

    // ---- AGB / Datenschutz ---------------------------------------------------------------

    /** Öffnet ein mitgeliefertes Rechtstext-Dokument als Dialog. */
    fun showLegal(title: String, resource: String) {
        // Class.getResourceAsStream resolves a path without a leading slash relative to this
        // class's package. A missing resource yields a fallback text instead of an error, so the
        // dialog always has something to show.
        val text = javaClass.getResourceAsStream(resource)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: "Dokument nicht gefunden ($resource)."
        _state.update { it.copy(legalDoc = title to text) }
    }

    /**
     * Setting legalDoc to null closes the dialog.
     */
    fun closeLegal() = _state.update { it.copy(legalDoc = null) }
}
