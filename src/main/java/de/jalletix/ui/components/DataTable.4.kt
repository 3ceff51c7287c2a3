package de.jalletix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The list-preferences service the table talks to.
 */
interface RdListPrefs {
    /** Stored state of a list. */
    fun state(listId: String): Map<String, String>

    /** Persists the state of a list. */
    fun setState(listId: String, state: Map<String, String>)
}

/**
 * The ambient [RdListPrefs]; null when none is provided.
 */
val LocalRdListPrefs = staticCompositionLocalOf<RdListPrefs?> { null }

/**
 * Persists a list's selection (key `"tab"` by default) under the stable [listId]: restored once per list and key,
 * saved whenever it changes. No-op outside a provider. A stored value whose option no longer exists is ignored
 * (the default wins).
 */
@Composable
fun <V> PersistListState(
    listId: String,
    current: V,
    options: List<V>,
    key: String = "tab",
    encode: (V) -> String = { it.toString() },
    onRestore: (V) -> Unit,
) {
    val prefs = LocalRdListPrefs.current ?: return
    // Keyed on listId and key, so another list starts unrestored.
    val readyDelegate = remember(listId, key) { mutableStateOf(false) }
    var ready by readyDelegate
    val pendingDelegate = remember(listId, key) { mutableStateOf<String?>(null) }
    var pending by pendingDelegate
    // Restore once per list and key.
    LaunchedEffect(listId, key) {
        val stored = prefs.state(listId)[key]
        val match = options.firstOrNull { encode(it) == stored }
        if (match != null && match != current) {
            pending = encode(match)
            onRestore(match)
        }
        // Set even when nothing was restored, so saving can begin; the save effect is keyed on
        // ready to run once here.
        ready = true
    }
    // Save on change once the restore has run.
    LaunchedEffect(current, ready) {
        if (!ready) return@LaunchedEffect
        val v = encode(current)
        val p = pending
        // Until the caller applies the restored value, current still holds the old one, and saving
        // it would overwrite the stored choice.
        if (p != null && p != v) return@LaunchedEffect // still propagating our restore
        pending = null
        val st = prefs.state(listId)
        // Other keys of the list are kept, and nothing is written when the value is unchanged.
        if (st[key] != v) prefs.setState(listId, st + (key to v))
    }
}
