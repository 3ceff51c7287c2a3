/*
 * Renders a sortable, optionally selectable table with resizable columns in Compose, and keeps
 * per-list UI state (sort, column widths, single string values, a chosen option) in the
 * RdListPrefs from LocalRdListPrefs. DataTable reads initial widths and sort from those prefs. It
 * sorts rows itself only when the caller passes no sort handling and some column has a sortValue,
 * then hands everything to DataTableBody inside a BoxWithConstraints. DataTableBody uses the
 * measured maxWidth to pick columns through visibleColumns, draws the header with sort toggles and
 * drag handles, and renders rows lazily through dataTableRowItems and DataTableRow. The header
 * handles and the row cells share the same width states, so a drag re-lays out both. rdSortDate
 * and rdSortNumber turn display text into sort keys.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdShapes
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.tabularNums
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Liefert die List Preferences der aktuellen Ansicht; `null` = keine Persistenz. */
val LocalRdListPrefs: ProvidableCompositionLocal<RdListPrefs?> = staticCompositionLocalOf { null }

/**
 * Haelt einen String-State (z. B. eine Sortier-Spalte) einer Liste, vorbelegt aus den [RdListPrefs];
 * ohne gespeicherten Wert gilt [default].
 */
@Composable
fun rememberPersistedListState(listId: String, key: String, default: String): MutableState<String> {
    // Without a provider, prefs is null: the state then lives only in memory, and every write
    // skips persistence.
    val prefs = LocalRdListPrefs.current
    // Keyed on listId, key and prefs, so the same object survives recompositions. A new list, key
    // or provider builds a fresh state seeded from the prefs again.
    return remember(listId, key, prefs) {
        // A missing list entry or a missing key falls back to default. The stored value is read
        // only here, not on later recompositions.
        val initial = prefs?.state(listId)?.get(key) ?: default
        val backing = mutableStateOf(initial)
        object : MutableState<String> {
            // Reads come only from the in-memory backing state. Writes update it first, so readers
            // recompose, and then store the value under key in the list's prefs entry.
            override var value: String
                get() = backing.value
                set(v) { backing.value = v; prefs?.update(listId) { it[key] = v } }
            // component1 and component2 allow `val (v, set) = ...`. The setter lambda assigns
            // through value, so destructured writes are persisted too.
            override fun component1(): String = value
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
    // Starts with every column index in order. Removals keep the remaining indices in their
    // original order, which the header and rows then follow.
    val visible = columns.indices.toMutableList()
    // Benoetigte Breite: Zeilenabstand links/rechts, Auswahlspalte, Spaltenabstaende plus Breite jeder sichtbaren Spalte.
    fun needed(): Dp {
        // Fixed overhead: 36 dp of row padding, 36 dp more when a selection column is shown, and
        // 12 dp per gap. Three visible columns with selection give 36 + 36 + 24 = 96 dp before any
        // column width.
        var total = 36.dp + (if (selectable) 36.dp else 0.dp) + 12.dp * (visible.size - 1).coerceAtLeast(0)
        // An index beyond fixedWidths falls back to the column's minWidth. DataTable passes one
        // width per column, so weighted columns are counted at their 140 dp placeholder there.
        for (index in visible) total += fixedWidths.getOrNull(index) ?: columns[index].minWidth
        return total
    }
    // needed() is recomputed on each pass because visible shrinks by one column per iteration.
    while (needed() > available) {
        // Only columns with priority above 0 may be hidden.
        val droppable = visible.filter { columns[it].priority > 0 }
        // Picks the highest priority and, on a tie, the larger index. If only priority-0 columns
        // remain, the loop stops and the result may still be wider than available. Example: widths
        // 100/100/100, priorities 0/2/2, selectable, 300 available: 396 > 300, so index 2 goes and 284 fits.
        val drop = droppable.maxWithOrNull(compareBy<Int>({ columns[it].priority }, { it })) ?: break
        // drop is an element of the list, not a position, so this removes that column index
        // wherever it sits.
        visible.remove(drop)
    }
    return visible
}

/** Wendet eine Spaltenbreite auf ein Kind der Zeile an (fest -> [currentWidth], gewichtet -> weight). */
private fun RowScope.columnWidthModifier(column: RdColumnWidth, currentWidth: Dp): Modifier = when (column) {
    is RdColumnWidth.Fixed -> Modifier.width(currentWidth)
    is RdColumnWidth.Weighted -> Modifier.weight(column.weight)
}

/**
 * Resolves the column widths and sort, orders the rows, and delegates layout to DataTableBody.
 * Sorting is internal only when sort and onSortChange are both null and at least one column has a
 * sortValue. Otherwise sort and onSortChange come from the caller and rows are shown exactly as
 * passed. Supplying listId turns on persistence of sort and widths (if a provider exists) and also
 * enables resize handles.
 */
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
    selection: Set<Any> = emptySet(),
    onToggleSelect: ((T) -> Unit)? = null,
    contextMenuItems: ((T) -> List<RdContextMenuItem>)? = null,
    footer: (@Composable () -> Unit)? = null,
    resizable: Boolean = false,
    /** Eindeutige ID der Liste; persistiert Sortierung + Spaltenbreiten. */
    listId: String? = null,
    emptyState: (@Composable () -> Unit)? = null,
    /** Lazy-Paging: wird nahe dem Ende des aktuellen Seite aufgerufen. */
    onLoadMore: (() -> Unit)? = null,
) {
    val colors = LocalRdColors.current
    val typo = LocalRdTypography.current
    val shape = LocalRdShapes.current.card
    val prefs = LocalRdListPrefs.current
    // Nothing is read from or written to the prefs without a listId, even when a provider is
    // present.
    val persisted = if (listId != null) prefs else null

    // Spaltenbreiten (verschiebbar) — gespeicherte Breiten gewinnen sofort
    val widths = remember(columns.map { it.header to it.width }) {
        // Saved widths are keyed by header text and stored as dp values. The remember key is the
        // list of header/width pairs, so a changed column set rebuilds every width state and drops
        // widths dragged since the last save.
        val saved = persisted?.columnWidths(listId ?: "") ?: emptyMap()
        columns.map { col ->
            val saveBreite = saved[col.header]
            // Three cases: a fixed column with a saved width uses it, a fixed column without one
            // uses its declared width, and weighted columns get 140 dp. That 140 dp is only the
            // estimate visibleColumns uses; columnWidthModifier ignores it for weighted columns.
            val w = when {
                saveBreite != null && col.width is RdColumnWidth.Fixed -> saveBreite.dp
                col.width is RdColumnWidth.Fixed -> col.width.width
                else -> 140.dp
            }
            mutableStateOf(w)
        }
    }
    // Handles appear when explicitly requested or whenever there is a listId under which widths
    // can be saved.
    val canResize = resizable || listId != null

    // Standard-Sortierung: gespeicherte (nach Neustart), sonst erste Datumsspalte absteigend
    val nativeRdbSort = sort == null && onSortChange == null && columns.any { it.sortValue != null }
    val internalSort = remember(columns.map { it.header to it.width }, listId) {
        val saved = if (listId != null && persisted != null) {
            // The stored form is "header:asc" or "header:desc".
            persisted.state(listId)?.get("sort") as? String
        } else null
        // The text must split into exactly two parts, so a header containing ':' is never
        // restored. Any direction other than "asc" means descending.
        val aus = saved?.split(":")?.takeIf { it.size == 2 }?.let { (h, dir) ->
            val i = columns.indexOfFirst { it.header == h }
            // The saved header must still exist and still have a sortValue; otherwise the
            // automatic default applies.
            if (i >= 0 && columns[i].sortValue != null) RdSort(i, dir == "asc") else null
        }
        // The default is the first sortable column whose header contains "datum"
        // (case-insensitive), sorted descending. If there is none, the initial state is null and
        // rows stay unsorted.
        val auto = columns.indexOfFirst {
            it.sortValue != null && it.header.contains("datum", ignoreCase = true)
        }.let { if (it >= 0) RdSort(it, false) else null }
        mutableStateOf(aus ?: auto)
    }
    val effectiveSort = if (nativeRdbSort) internalSort.value else sort
    // In internal mode the header click cycles the internal state. Otherwise it goes straight to
    // the caller's onSortChange, which may be null and then makes no header sortable.
    val onSort = if (nativeRdbSort) {
        remember(columns, internalSort, listId, persisted) {
            { columnIndex: Int -> internalSort.value = cycleSort(internalSort.value, columnIndex)
                // The value is read back after cycling. null means the table returned to unsorted.
                val s = internalSort.value
                // Persists "header:asc" or "header:desc", or stores null under "sort" once the
                // cycle reaches unsorted.
                if (listId != null) persisted?.update(listId) { it["sort"] = s?.let { sl -> columns[sl.columnIndex].header + ":" + (if (sl.ascending) "asc" else "desc") } }
            }
        }
    } else onSortChange

    // Rows are re-sorted only when rows, the effective sort or the mode change, not on every
    // recomposition.
    val displayRows = remember(rows, effectiveSort, nativeRdbSort) {
        // In external mode svFn stays null, so the caller's row order is used as is, even when
        // sort is non-null.
        val svFn = if (nativeRdbSort && effectiveSort != null)
            columns[effectiveSort.columnIndex].sortValue else null
        if (svFn == null) rows else {
            // All values a column's sortValue returns must be comparable with each other, because
            // the cast is unchecked. Nulls go last when ascending. Since reversed() flips the
            // whole comparator, nulls come first when descending.
            val cmp = Comparator<T> { a, b ->
                val x = svFn(a) as Comparable<Any?>?
                val y = svFn(b) as Comparable<Any?>?
                when {
                    x == null && y == null -> 0
                    x == null -> 1
                    y == null -> -1
                    else -> x.compareTo(y)
                }
            }
            // The !! holds because svFn is non-null only when effectiveSort is. sortedWith is
            // stable, so rows with equal keys keep their input order.
            if (effectiveSort!!.ascending) rows.sortedWith(cmp) else rows.sortedWith(cmp.reversed())
        }
    }

    // BoxWithConstraints supplies the maxWidth that DataTableBody needs to decide which columns
    // fit.
    BoxWithConstraints(
        modifier = modifier.background(colors.surface, shape),
    ) {
        // Arguments are positional, so their order must match DataTableBody's parameters:
        // emptyState becomes emptyContent, onLoadMore becomes onEndReached, selection becomes
        // selectedRows.
        DataTableBody(
            columns, widths, selectable, colors, displayRows, emptyState,
            rowKey, onLoadMore, selection, onToggleSelect, onRowClick,
            contextMenuItems, footer, onSort, effectiveSort, canResize,
            listId, persisted, typo, this
        )
    }
}

/**
 * Eine Tabellenzeile: Hintergrund je nach Auswahl/Hover, Klick- und Kontextmenü-Behandlung,
 * optionale Auswahl-Checkbox und eine Zelle je sichtbarer Spalte.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun <T> DataTableRow(
    row: T,
    columns: List<RdColumn<T>>,
    visible: List<Int>,
    widths: List<MutableState<Dp>>,
    selectable: Boolean,
    selected: Boolean,
    onToggleSelect: (T) -> Unit,
    onRowClick: ((T) -> Unit)?,
    contextMenuItems: ((T) -> List<RdContextMenuItem>)?,
) {
    val colors = LocalRdColors.current
    // The same interaction source feeds the hover check and rdClickable, so hover is tracked on
    // one source.
    val interactionSource = rememberRdInteractionSource()
    val hovered = rdIsHovered(interactionSource)
    var menuOpen by remember { mutableStateOf(false) }

    // Selection takes precedence over hover; a row that is neither has no background of its own.
    val bg =
        when {
            selected -> colors.selectedRow
            hovered -> colors.hoverRow
            else -> Color.Transparent
        }
    // The outer Box anchors the dropdown menu to the row.
    Box {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .background(bg)
                    // Rechtsklick, lang drücken oder die Menütaste öffnet das Kontextmenü.
                    .then(
                        if (contextMenuItems != null) {
                            // pointerInput is keyed on row, so the long-press detector restarts
                            // when the item shown here changes. A secondary (right-button) press
                            // opens the menu as well. The Menu key only arrives while focus is
                            // inside the row.
                            Modifier
                                .pointerInput(row) { detectTapGestures(onLongPress = { menuOpen = true }) }
                                .onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) menuOpen = true }
                                .onKeyEvent { e ->
                                    if (e.type == KeyEventType.KeyDown && e.key == Key.Menu) {
                                        // Returning true consumes the key event; any other key is
                                        // passed on.
                                        menuOpen = true; true
                                    } else {
                                        false
                                    }
                                }
                        } else {
                            Modifier
                        },
                    ).then(
                        if (onRowClick != null) {
                            Modifier.rdClickable(
                                onClick = { onRowClick(row) },
                                selected = selected,
                                shape = RoundedCornerShape(0.dp),
                                interactionSource = interactionSource,
                            )
                        } else {
                            Modifier
                        },
                    ).padding(horizontal = 18.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 24 dp box matches the header spacer so the cells line up under their headers.
            if (selectable) {
                Box(Modifier.width(24.dp)) {
                    // The new checked value is ignored: the toggle passes only the row, and the
                    // checked state always comes from the caller's selection set.
                    RdCheckbox(
                        selected,
                        onCheckedChange = { onToggleSelect(row) },
                        label = "Zeile ausw\u00e4hlen",
                    )
                }
            }
            // Cells follow the same visible list as the header. Reading widths[i] here makes rows
            // recompose when a handle is dragged.
            visible.forEach { i ->
                val column = columns[i]
                // Only TextAlign.End moves content to the right; every other alignment starts at
                // the left.
                Box(
                    columnWidthModifier(column.width, widths[i].value),
                    contentAlignment = if (column.align == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    column.cell(row)
                }
            }
        }
        if (contextMenuItems != null) {
            // The action runs in a scope tied to this row's composition, so it is cancelled if the
            // row leaves the composition, for example when scrolled out of the lazy list.
            val menuScope = rememberCoroutineScope()
            RdDropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                // The item list is built from the row each time the menu content composes.
                contextMenuItems(row).forEach { item ->
                    RdDropdownMenuItem(
                        text = item.label,
                        onClick = {
                            menuOpen = false
                            menuScope.launch { item.onClick() }
                        },
                    )
                }
            }
        }
    }
}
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
    // Without a provider the function returns at once, so nothing is restored or saved.
    val prefs = LocalRdListPrefs.current ?: return
    // Both flags are keyed on listId and key, so switching either one resets them and restarting
    // the restore effect starts from a clean state.
    val readyDelegate = remember(listId, key) { mutableStateOf(false) }
    var ready by readyDelegate
    val pendingDelegate = remember(listId, key) { mutableStateOf<String?>(null) }
    var pending by pendingDelegate
    // Restore once per list and key.
    LaunchedEffect(listId, key) {
        // The stored string is compared with each option through encode. A stored value that no
        // option encodes to is ignored.
        val stored = prefs.state(listId)[key]
        val match = options.firstOrNull { encode(it) == stored }
        // pending holds the restored value so the save effect does not overwrite the store with
        // the old current before the caller has applied onRestore.
        if (match != null && match != current) {
            pending = encode(match)
            onRestore(match)
        }
        // Setting ready restarts the save effect. Until then no value is written, so the first
        // composition cannot overwrite the stored choice.
        ready = true
    }
    // Save on change once the restore has run.
    LaunchedEffect(current, ready) {
        if (!ready) return@LaunchedEffect
        val v = encode(current)
        val p = pending
        // Example: stored "2", current encodes to "0". Restore sets pending to "2", so the save
        // run with "0" returns early. Once the caller's current encodes to "2", pending is cleared
        // and the store already matches, so nothing is written.
        if (p != null && p != v) return@LaunchedEffect // still propagating our restore
        pending = null
        val st = prefs.state(listId)
        // Writes only on a real change. The map addition keeps the list's other stored keys.
        if (st[key] != v) prefs.setState(listId, st + (key to v))
    }
}

/** Sort key for a `D.M.YYYY` date. Output format: `YYYYMMDD` (8 characters,
 *  lexicographically sortable as a string); null if the text is not such a date. */
fun rdSortDate(text: String): String? {
    val parts = text.trim().split(".")
    // Requires exactly three dot-separated parts, each non-empty and all digits. Only outer
    // whitespace is trimmed, and day and month ranges are not checked.
    if (parts.size != 3 || parts.any { it.isEmpty() || !it.all(Char::isDigit) }) return null
    // Parts are read in day, month, year order and reassembled as year, month, day, so string
    // order follows chronological order.
    val (d, m, y) = parts
    // 1-2 digit: zero-pad to 4+2+2.
    return y.padStart(4, '0') + m.padStart(2, '0') + d.padStart(2, '0')
}

/** Simple number from a formatted money display (`-1.234,56 €` → `-1234.56`). */
fun rdSortNumber(text: String): Double? = text
    .filter { it.isDigit() || it == ',' || it == '-' || it == '−' }
    .replace('−', '-').replace(',', '.')
    .toDoubleOrNull()

// =====================================================================
//  Rendering primitives
// =====================================================================

/** Cell text: truncates with ellipsis, tabular figures for numeric values. */
@Composable
fun RdCellText(
    text: String,
    align: TextAlign = TextAlign.Start,
    mono: Boolean = false,
    color: Color? = null,
    weight: FontWeight = FontWeight.Normal,
) {
    val colors = LocalRdColors.current
    val t = LocalRdTypography.current
    // Monospace style when mono is set, otherwise body text with tabular figures so digits line up
    // across rows.
    val base = if (mono) t.mono else t.body.tabularNums()
    // Always a single line with an ellipsis. The colour defaults to the theme ink colour.
    BasicText(
        text = text,
        style = base.copy(
            color = color ?: colors.ink,
            fontWeight = weight,
            textAlign = align,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

// =====================================================================
//  The component
// =====================================================================

// Width needed to show the given columns side by side: the leading column, the optional
// selection column, the gaps between columns and each column's own width.
private fun <T> visibleColumnsNeeded(
    selectable: Boolean,
    visible: List<Int>,
    columns: List<RdColumn<T>>,
    fixedWidths: List<Dp>,
): Dp = visible.fold(
    36.dp + (if (selectable) 36.dp else 0.dp) +
        12.dp * (visible.size - 1).coerceAtLeast(0)
) { acc, i ->
    acc + when (val w = columns[i].width) {
        is RdColumnWidth.Fixed -> fixedWidths[i]
        is RdColumnWidth.Weighted -> columns[i].minWidth * w.weight.coerceAtLeast(1f).coerceAtMost(1.5f)
    }
}

// Table content laid out once the available width is known: header cells,
// divider, empty state, rows and footer.
@Composable
internal fun <T> DataTableBody(
    columns: List<RdColumn<T>>,
    widths: List<MutableState<Dp>>,
    selectable: Boolean,
    colors: RdColors,
    displayRows: List<T>,
    emptyContent: (@Composable () -> Unit)?,
    rowKey: (T) -> Any,
    onEndReached: (() -> Unit)?,
    selectedRows: Set<Any>,
    onToggleSelect: ((T) -> Unit)?,
    onRowClick: ((T) -> Unit)?,
    contextMenuItems: ((T) -> List<RdContextMenuItem>)?,
    footer: (@Composable () -> Unit)?,
    onSort: ((Int) -> Unit)?,
    effectiveSort: RdSort?,
    canResize: Boolean,
    listId: String?,
    persisted: RdListPrefs?,
    typography: RdTypography,
    scope: BoxWithConstraintsScope,
) = with(scope) {
    // Width states are read here, so dragging a fixed column wider can hide another column on the
    // next composition, and narrowing it can bring one back.
    val visible = visibleColumns(columns, widths.map { it.value }, maxWidth, selectable)
    Column {
        // Header.
        Row(
            Modifier
                .fillMaxWidth()
                .background(colors.subtle)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // An empty 24 dp spacer keeps header cells aligned with the row checkbox column.
            if (selectable) Box(Modifier.width(24.dp))
            visible.forEach { ci ->
                val col = columns[ci]
                // Weighted headers take their share through weight; only fixed columns use the
                // stored width.
                val colWidth = columnWidthModifier(col.width, widths[ci].value)
                Row(
                    colWidth,
                    horizontalArrangement = if (col.align == TextAlign.End) {
                        Arrangement.spacedBy(4.dp, Alignment.End)
                    } else {
                        Arrangement.spacedBy(4.dp)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A column counts as sortable if it is flagged sortable or has a sortValue,
                    // and only while some sort handler exists.
                    val sortable = (col.sortable || col.sortValue != null) && onSort != null
                    // Exactly one column is active, the one matching the effective sort index;
                    // with no sort, none is.
                    val active = sortable && effectiveSort?.columnIndex == ci
                    Row(
                        Modifier.weight(1f, fill = false).then(
                            if (sortable) {
                                Modifier.rdClickable(
                                    role = Role.Button,
                                    onClickLabel = "Sortieren",
                                    shape = RoundedCornerShape(4.dp),
                                    onClick = remember(onSort, ci) { { onSort?.invoke(ci) } },
                                )
                            } else {
                                Modifier
                            },
                        ),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(
                            col.header,
                            Modifier.weight(1f, fill = false),
                            typography.tableHeader.copy(
                                color = if (active) colors.ink else colors.muted,
                                textAlign = col.align,
                            ),
                            maxLines = 1,
                        )
                        // The !! is reached only when active is true, which implies effectiveSort
                        // is non-null.
                        if (sortable) {
                            Icon(
                                when {
                                    !active -> "unfold_more"
                                    effectiveSort!!.ascending -> "arrow_upward"
                                    else -> "arrow_downward"
                                },
                                size = 14.dp,
                                tint = if (active) colors.ink else colors.textFaint,
                            )
                        }
                    }
                    // Handles are placed only on fixed columns, since weighted columns take no
                    // stored width.
                    if (canResize && col.width is RdColumnWidth.Fixed) {
                        // Resize handle on fixed columns only.
                        Box(
                            Modifier
                                .width(6.dp)
                                .height(14.dp)
                                .rdHandCursor()
                                .pointerInput(ci, widths, columns) {
                                    // Resize drag: mutate the width state.
                                    detectDragGestures(
                                        onDragEnd = {
                                            if (listId != null) {
                                                // At drag end every column's current width is saved
                                                // by header, including the 140 dp placeholders of
                                                // weighted columns. Nothing is saved without a
                                                // listId.
                                                persisted?.setColumnWidths(listId, columns.indices.associate { columns[it].header to widths[it].value.value })
                                            }
                                        },
                                    ) { change, dragAmount ->
                                        change.consume()
                                        // Re-reads the column on every drag event; the pointer
                                        // input restarts when ci, widths or columns change.
                                        val fixed = columns[ci].width as RdColumnWidth.Fixed
                                        // The drag distance in pixels is converted to dp and
                                        // added, then clamped to the column's range. Example: 120
                                        // dp dragged by +30 dp with a 140 dp maximum ends at 140
                                        // dp.
                                        val minW = fixed.minWidth.value
                                        val maxW = fixed.maxWidth.value
                                        widths[ci].value = (widths[ci].value.value + dragAmount.x.toDp().value)
                                            .coerceIn(minW, maxW)
                                            .dp
                                    }
                                },
                        )
                    }
                }
            }
        }
        HorizontalDivider(thickness = 1.dp, color = colors.borderDivider)
        // The empty-state content sits above the list only when there are no rows and such content
        // was given; the LazyColumn below is still composed, just empty.
        if (displayRows.isEmpty() && emptyContent != null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { emptyContent() }
        }
        // Virtualized body: only the visible rows are composed.
        val listState = rememberLazyListState()
        // When the first row changes, note whether the list sat at the very top
        // at that moment, so the view can be kept pinned to the top.
        val topTracker = remember { TopTracker() }
        // The first row is identified by its key, not its position, so re-sorting or prepending is
        // noticed.
        val firstKey = displayRows.firstOrNull()?.let(rowKey)
        if (firstKey != topTracker.firstKey) {
            // Reading the scroll position without observation keeps this composition from
            // recomposing on every scroll frame. The check runs only when the first key changes.
            topTracker.stickToTop = Snapshot.withoutReadObservation {
                listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0
            }
            topTracker.firstKey = firstKey
        }
        // A keyed lazy list keeps its previous first item in view when rows are inserted above it.
        // If the view was at the very top, this scrolls back so the new first row shows.
        LaunchedEffect(firstKey) {
            if (topTracker.stickToTop) {
                if (listState.firstVisibleItemIndex > 0 ||
                    listState.firstVisibleItemScrollOffset > 0
                ) {
                    listState.scrollToItem(0)
                }
            }
        }
        if (onEndReached != null) {
            // rememberUpdatedState lets the running effect call the newest callback without
            // restarting on each recomposition.
            val latestOnEndReached = rememberUpdatedState(onEndReached)
            val displayRowsCount = displayRows.size
            // Keyed on the row count, so after more rows arrive the effect restarts and waits for
            // the end again. That gives at most one call per row count.
            LaunchedEffect(listState, displayRowsCount) {
                if (displayRows.isNotEmpty()) {
                    // Emits true while the last laid-out item is the last item overall; first { it
                    // } suspends until that happens.
                    snapshotFlow {
                        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                            ?: return@snapshotFlow false
                        listState.layoutInfo.totalItemsCount > 0 &&
                            lastVisible >= listState.layoutInfo.totalItemsCount - 1
                    }
                        .distinctUntilChanged()
                        .first { it }
                    // If loading adds no rows, the count stays the same, the effect is not
                    // restarted, and no further call follows.
                    latestOnEndReached.value()
                }
            }
        }
        // weight with fill = false lets the list shrink to its content but never take more than
        // the remaining height, leaving room for the footer.
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
            state = listState,
        ) {
            dataTableRowItems(
                displayRows = displayRows,
                rowKey = rowKey,
                columns = columns,
                visible = visible,
                widths = widths,
                selectable = selectable,
                selectedRows = selectedRows,
                onToggleSelect = onToggleSelect,
                onRowClick = onRowClick,
                contextMenuItems = contextMenuItems,
                colors = colors,
            )
        }
        // The footer sits below the list, outside the scrolling area.
        if (footer != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) { footer() }
        }
    }
}

/** Auswahl-Umschaltung einer Zeile; der neue Checkbox-Wert selbst wird nicht gebraucht. */
private fun <T> rowToggleHandler(onToggleSelect: ((T) -> Unit)?, row: T): (Boolean) -> Unit =
    { onToggleSelect?.invoke(row) }

/**
 * Einträge des Kontextmenüs einer Zeile. Ein Klick schließt das Menü und
 * führt die Aktion des Eintrags in [menuScope] aus.
 */
@Composable
private fun <T> ColumnScope.DataTableRowMenuItems(
    contextMenuItems: (T) -> List<RdContextMenuItem>,
    row: T,
    menuScope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
) {
    contextMenuItems(row).forEach { item ->
        DropdownMenuItem(
            text = { BasicText(item.label) },
            onClick = {
                menuOpen.value = false
                menuScope.launch { item.onClick() }
            },
        )
    }
}

/** Ein Sortierklick: eine neue Spalte sortiert aufsteigend, dann absteigend, dann unsortiert. */
fun cycleSort(current: RdSort?, columnIndex: Int): RdSort? = when {
    // Example: no sort or another column gives (index, ascending). Clicking the same column again
    // gives descending, and a third click gives null (unsorted).
    current?.columnIndex != columnIndex -> RdSort(columnIndex, true)
    current.ascending -> RdSort(columnIndex, false)
    else -> null
}

/** Die Zeilen der Tabelle im LazyColumn, je Zeile mit Trennlinie darunter. */
private fun <T> LazyListScope.dataTableRowItems(
    displayRows: List<T>,
    rowKey: (T) -> Any,
    columns: List<RdColumn<T>>,
    visible: List<Int>,
    widths: List<MutableState<Dp>>,
    selectable: Boolean,
    selectedRows: Set<Any>,
    onToggleSelect: ((T) -> Unit)?,
    onRowClick: ((T) -> Unit)?,
    contextMenuItems: ((T) -> List<RdContextMenuItem>)?,
    colors: RdColors,
) {
    // Rows are keyed by rowKey, so keys must be unique within displayRows, because the lazy list
    // rejects duplicate keys. Selection is tested with the same key against selectedRows.
    items(displayRows, key = rowKey) { row ->
        DataTableRow(row, columns, visible, widths, selectable, rowKey(row) in selectedRows, { onToggleSelect?.invoke(it) }, onRowClick, contextMenuItems)
        HorizontalDivider(thickness = 1.dp, color = colors.borderRow)
    }
}
