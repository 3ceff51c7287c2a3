package de.jalletix.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.compareBy

/** Liefert die List Preferences der aktuellen Ansicht; `null` = keine Persistenz. */
val LocalRdListPrefs: ProvidableCompositionLocal<RdListPrefs?> = staticCompositionLocalOf { null }

/**
 * Haelt einen String-State (z. B. eine Sortier-Spalte) einer Liste, vorbelegt aus den [RdListPrefs];
 * ohne gespeicherten Wert gilt [default].
 */
@Composable
fun rememberPersistedListState(listId: String, key: String, default: String): MutableState<String> {
    val prefs = LocalRdListPrefs.current
    // A different listId, key or prefs rebuilds the state and rereads the stored value.
    return remember(listId, key, prefs) {
        val initial = prefs?.state(listId)?.get(key) ?: default
        val backing = mutableStateOf(initial)
        object : MutableState<String> {
            override var value: String
                get() = backing.value
                set(v) { backing.value = v; prefs?.state(listId)?.put(key, v) }
            override fun component1(): String = value
            // Goes through the setter, so a destructured setter also persists the value.
            override fun component2(): (String) -> Unit = { value = it }
        }
    }
}

/**
 * Blendet Spalten aus, bis die benoetigte Breite in [available] passt. Ausgeblendet wird jeweils die
 * Spalte mit der hoechsten `priority` (bei Gleichstand die hintere); Spalten mit `priority` 0 bleiben
 * immer sichtbar. Liefert die Indizes der sichtbaren Spalten.
 */
fun <T> visibleColumns(columns: List<RdColumn<T>>, fixedWidths: List<Dp>, available: Dp, selectable: Boolean): List<Int> {
    val visible = columns.indices.toMutableList()
    // Benoetigte Breite: Auswahlspalte plus Breite jeder sichtbaren Spalte.
    fun needed(): Dp {
        var total = if (selectable) 30.dp else 0.dp
        // A column without an entry in fixedWidths is counted at its minWidth.
        for (index in visible) total += fixedWidths.getOrNull(index) ?: columns[index].minWidth
        return total
    }
    while (needed() > available) {
        val droppable = visible.filter { columns[it].priority > 0 }
        // Picks the highest priority and, on a tie, the larger index. If only priority-0 columns
        // remain, the loop stops and the result may still be wider than available. Example: widths
        // 100/100/100, priorities 0/2/2, selectable: 330 > 300, so index 2 goes and 230 fits.
        val drop = droppable.maxWithOrNull(compareBy<Int>({ columns[it].priority }, { it })) ?: break
        visible.remove(drop)
    }
    return visible
}

/** Wendet eine Spaltenbreite auf ein Kind der Zeile an (fest -> [currentWidth], gewichtet -> weight). */
private fun RowScope.columnWidthModifier(column: RdColumnWidth, currentWidth: Dp): Modifier = when (column) {
    is RdColumnWidth.Fixed -> Modifier.width(currentWidth)
    is RdColumnWidth.Weighted -> Modifier.weight(column.weight)
}
