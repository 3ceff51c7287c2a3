package de.jalletix.app.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.data.driver.DbChanges
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Re-runs [reload] on the Main dispatcher whenever [DbChanges] reports a
 * data change. Bursts are collapsed into a single trailing reload after
 * 300 ms of quiet (last emission wins). Failures in [reload] are swallowed.
 *
 * Change signals go through a conflated Channel fed by
 * [DbChanges.addListener]; the collector launches on viewModelScope (Main),
 * and the listener is removed and the channel closed via [addCloseable]
 * when the ViewModel is cleared.
 */
fun ViewModel.reloadOnDataChange(reload: () -> Unit) {
    // Conflated keeps only the latest version, so trySend never suspends the listener's thread.
    val signals = Channel<Long>(Channel.CONFLATED)
    val unregister = DbChanges.addListener { version -> signals.trySend(version) }
    // On clear, removing the listener stops new signals, and closing the channel ends the collect.
    addCloseable {
        unregister()
        signals.close()
    }
    viewModelScope.launch(Dispatchers.Main) {
        signals.consumeAsFlow()
            .debounce(300)
            .collect { runCatching(reload) }
    }
}
