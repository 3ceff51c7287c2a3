package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdShapes
import de.jalletix.ui.theme.LocalRdTypography

val LocalRdListPrefs = staticCompositionLocalOf<RdListPrefs?> { null }

@Composable
fun <T> DataTable(
    columns: List<RdColumn<T>>,
    rows: List<T>,
    modifier: Modifier = Modifier,
    rowKey: (T) -> Any = { it as Any },
    onRowClick: ((T) -> Unit)? = null,
    sort: RdSort? = null,
    onSortChange: ((columnIndex: Int) -> Unit)? = null,
    selectable: Boolean = false,
    selectedRows: Set<Any> = emptySet(),
    onToggleSelect: ((T) -> Unit)? = null,
    contextMenuItems: ((T) -> List<RdContextMenuItem>)? = null,
    footer: (@Composable () -> Unit)? = null,
    resizable: Boolean = false,
    /** Eindeutige ID der Liste; persistiert Sortierung + Spaltenbreiten. */
    listId: String? = null,
    emptyContent: (@Composable () -> Unit)? = null,
    /** Lazy-Paging: wird nahe dem Ende des aktuellen Seite aufgerufen. */
    onEndReached: (() -> Unit)? = null,
) {
    val colors = LocalRdColors.current
    val typo = LocalRdTypography.current
    val shape = LocalRdShapes.current.card
    val prefs = LocalRdListPrefs.current
    val persisted = if (listId != null) prefs else null

    // Spaltenbreiten (verschiebbar) — gespeicherte Breiten gewinnen sofort
    val widths = remember(columns.map { it.header to it.width }) {
        val saved = persisted?.columnWidths(listId ?: "") ?: emptyMap()
        columns.map { col ->
            val saveBreite = saved[col.header]
            val w = when {
                // A saved width applies only to Fixed columns; every other column starts at 140.dp
                // and ignores any saved value.
                saveBreite != null && col.width is RdColumnWidth.Fixed -> saveBreite.dp
                col.width is RdColumnWidth.Fixed -> (col.width as RdColumnWidth.Fixed).width
                else -> 140.dp
            }
            mutableStateOf(w)
        }
    }
    // A listId enables resizing even when resizable is false, since the widths can then be
    // persisted.
    val canResize = resizable || listId != null

    // Standard-Sortierung: gespeicherte (nach Neustart), sonst erste Datumsspalte absteigend
    val nativeRdbSort = sort == null && onSortChange == null && columns.any { it.sortValue != null }
    val internalSort = remember(columns.map { it.header to it.width }, listId) {
        val saved = if (listId != null && persisted != null) {
            persisted.state(listId)?.get("sort") as? String
        } else null
        // The saved form is "header:dir". A header containing ":" fails the size check, any dir
        // other than "asc" means descending, and an unknown or unsortable header is dropped.
        val aus = saved?.split(":")?.takeIf { it.size == 2 }?.let { (h, dir) ->
            val i = columns.indexOfFirst { it.header == h }
            if (i >= 0 && columns[i].sortValue != null) RdSort(i, dir == "asc") else null
        }
        // Fallback is the first sortable column whose header contains "datum", sorted descending.
        val auto = columns.indexOfFirst {
            it.sortValue != null && it.header.contains("datum", ignoreCase = true)
        }.let { if (it >= 0) RdSort(it, false) else null }
        mutableStateOf(aus ?: auto)
    }
    val effectiveSort = if (nativeRdbSort) internalSort.value else sort
    val onSort = if (nativeRdbSort) {
        remember(columns, internalSort, listId, persisted) {
            { columnIndex: Int -> internalSort.value = cycleSort(internalSort.value, columnIndex)
                val s = internalSort.value
                // Stored as e.g. "Rechnungsdatum:desc", matching the format parsed above.
                if (listId != null) persisted?.update(listId) { it["sort"] = s?.let { sl -> columns[sl.columnIndex].header + ":" + (if (sl.ascending) "asc" else "desc") } }
            }
        }
    } else onSortChange

    val displayRows = remember(rows, effectiveSort, nativeRdbSort) {
        val svFn = if (nativeRdbSort && effectiveSort != null)
            columns[effectiveSort.columnIndex].sortValue else null
        if (svFn == null) rows else {
            val cmp = Comparator<T> { a, b ->
                val x = svFn(a) as Comparable<Any?>?
                val y = svFn(b) as Comparable<Any?>?
                when {
                    // Nulls sort last when ascending; cmp.reversed() flips this too, so descending
                    // puts them first.
                    x == null && y == null -> 0
                    x == null -> 1
                    y == null -> -1
                    else -> x.compareTo(y)
                }
            }
            // sortedWith is stable, so rows with equal sort values keep their input order.
            if (effectiveSort!!.ascending) rows.sortedWith(cmp) else rows.sortedWith(cmp.reversed())
        }
    }

    BoxWithConstraints(
        modifier = modifier.background(colors.surface, shape),
    ) {
        DataTableBody(
            columns, widths, selectable, colors, displayRows, emptyContent,
            rowKey, onEndReached, selectedRows, onToggleSelect, onRowClick,
            contextMenuItems, footer, onSort, effectiveSort, canResize,
            listId, persisted, typo, this
        )
    }
}
