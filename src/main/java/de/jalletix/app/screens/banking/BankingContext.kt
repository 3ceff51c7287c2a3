package de.jalletix.app.screens.banking

import de.jalletix.app.screens.documents.PickedFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Screen-übergreifender Zustand des Bankings.
 */
class BankingContext {
    private val _accountId = MutableStateFlow<String?>(null)
    val accountId: StateFlow<String?> = _accountId.asStateFlow()

    private val _version = MutableStateFlow(0)

    /** Wird bei jeder Änderung hochgezählt, etwa nach einem Import. */
    val version: StateFlow<Int> = _version.asStateFlow()

    /** Eine Buchung, die angesprungen werden soll. */
    @Volatile var focusTransactionId: String? = null

    /** Eine soeben abgelegte Datei, die der Assistent übernehmen soll. */
    @Volatile var pendingImportFile: PickedFile? = null

    fun selectAccount(id: String?) { _accountId.value = id }

    /**
     * Bumped after every committed import. Screens collecting version reload on each change; the
     * number itself means nothing beyond having changed.
     */
    fun changed() { _version.update { it + 1 } }
}
