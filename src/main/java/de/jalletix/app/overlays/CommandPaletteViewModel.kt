package de.jalletix.app.overlays

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.jalletix.app.navigation.Route
import de.jalletix.domain.search.SearchService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CommandPaletteViewModel(private val search: SearchService) : ViewModel() {

    private val _state = MutableStateFlow(PaletteState())
    val state: StateFlow<PaletteState> = _state.asStateFlow()

    // Die Such-Coroutine (inkl. Debounce) wird beim nächsten Query-Wechsel gecancelt – der
    // Debounce ist damit überholungssicher, ohne eigene Versions-Zähler.
    private var job: Job? = null

    init {
        // Erstbefüllung IMMER über die echte Suche; Fehler beim Indexieren werden ignoriert.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { search.ensureIndexed() }
            // This runs even when indexing failed, so the palette is still filled with the current
            // query.
            withContext(Dispatchers.Default) { setQuery(_state.value.query) }
        }
    }

    fun setQuery(q: String) {
        // The spinner shows only for a non-blank query, because a blank query skips the debounce
        // and fills in at once.
        _state.update { it.copy(query = q, searching = q.isNotBlank()) }
        job?.cancel()
        job = viewModelScope.launch {
            // Debounce nur bei echtem Tippen; der Leer-Query (Erstbefüllung) kommt sofort
            if (q.isNotBlank()) delay(60)
            val (entries, took) =
                withContext(Dispatchers.IO) { compute(q.trim()) }
            // Ergebnis nur übernehmen, wenn die Query inzwischen nicht gewechselt hat
            _state.update {
                // Compares the untrimmed query, so a later edit, even one that only adds spaces,
                // discards this result.
                if (it.query != q) it
                else it.copy(entries = entries, selected = 0, searching = false, elapsedMillis = took)
            }
        }
    }

    /** Der Volltext-Pfad: liefert die Einträge samt gemessener Dauer. */
    private fun compute(q: String) = computePaletteEntries(search, q)

    fun move(delta: Int) = _state.update {
        if (it.entries.isEmpty()) it
        else it.copy(selected = (it.selected + delta).mod(it.entries.size))
    }

    fun select(index: Int) = _state.update { it.copy(selected = index) }

    /** Geliefertes Ziel in den Verlauf aufnehmen (Routen ohne Treffer sind Navigation). */
    fun activate(entry: PaletteEntry): Route? {
        // A failure to record the hit is ignored so that navigation still happens; entries without
        // a hit are never recorded.
        entry.hit?.let { runCatching { search.remember(it) } }
        return entry.route
    }
}
