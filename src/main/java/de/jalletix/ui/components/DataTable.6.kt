package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

// Table content laid out once the available width is known: header cells,
// divider, empty state, rows and footer.
@Composable
internal fun BoxWithConstraintsScope.DataTableContent(
    columns: List<RdColumn<Any?>>,
    widths: List<MutableState<Dp>>,
    rowKey: (Any?) -> Any?,
    selectable: Boolean,
    selectedRows: Set<Any?>,
    onToggleSelect: (Any?) -> Unit,
    onRowClick: ((Any?) -> Unit)?,
    contextMenuItems: ((Any?) -> List<RdMenuItem>)?,
    emptyContent: (@Composable () -> Unit)?,
    footer: (@Composable () -> Unit)?,
    effectiveSort: RdSort?,
    onEndReached: (() -> Unit)?,
    onSort: ((Int) -> Unit)?,
    listId: String?,
    displayRows: List<Any?>,
    colors: RdColors,
    typography: RdTypography,
    canResize: Boolean,
    persisted: RdListPrefs?,
) {
    // Reading every width here recomposes the table while a column is being resized.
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
            // A blank 24dp slot takes the place of the selection column.
            if (selectable) Box(Modifier.width(24.dp))
            visible.forEach { ci ->
                val col = columns[ci]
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
                    // A column that has a sortValue counts as sortable even without the sortable
                    // flag. Nothing is sortable unless onSort is given.
                    val sortable = (col.sortable || col.sortValue != null) && onSort != null
                    val active = sortable && effectiveSort?.columnIndex == ci
                    Row(
                        Modifier.weight(1f, fill = false).then(
                            if (sortable) {
                                Modifier.rdClickable(
                                    role = "Sortieren",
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
                        if (sortable) {
                            Icon(
                                when {
                                    !active -> "unfold_more"
                                    // active is true only when effectiveSort is non-null.
                                    effectiveSort!!.ascending -> "arrow_upward"
                                    else -> "arrow_downward"
                                },
                                size = 14.dp,
                                tint = if (active) colors.ink else colors.textFaint,
                            )
                        }
                    }
                    if (canResize && col.width is RdColumnWidth.Fixed) {
                        // Resize handle on fixed columns only.
                        Box(
                            Modifier
                                .width(6.dp)
                                .height(14.dp)
                                .rdHandCursor()
                                .pointerInput(ci) {
                                    // Resize drag: mutate the width state.
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // Re-reads the column on every drag event, because the
                                        // pointer input restarts only when ci changes.
                                        val fixed = columns[ci].width as RdColumnWidth.Fixed
                                        val minW = fixed.minWidth.value
                                        val maxW = fixed.maxWidth.value
                                        // dragAmount is in pixels and is converted to dp before it
                                        // is added. For example, 120dp dragged by 30dp with a
                                        // 140dp maximum becomes 140dp.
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
        // The empty state is shown only when emptyContent is given. The list below is still
        // composed, with no items.
        if (displayRows.isEmpty() && emptyContent != null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { emptyContent() }
        }
        // Virtualized body: only the visible rows are composed.
        val listState = rememberLazyListState()
        // When the first row changes, note whether the list sat at the very top
        // at that moment, so the view can be kept pinned to the top.
        val topTracker = remember { TopTracker() }
        // This is null when there are no rows.
        val firstKey = displayRows.firstOrNull()?.let(rowKey)
        if (firstKey != topTracker.firstKey) {
            // Reads the scroll position without subscribing to it, so scrolling does not recompose
            // the table. This runs only when the first row's key changes, recording whether the
            // list sat at the top before the new rows are laid out.
            topTracker.stickToTop = Snapshot.withoutReadObservation {
                listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0
            }
            topTracker.firstKey = firstKey
        }
        // Keyed on the first row's key. If the list was at the top when that row changed but is no
        // longer at index 0 with offset 0, it is scrolled back to the top.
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
            // Holds the latest callback, so a new lambda on recomposition does not restart the
            // effect.
            val latestOnEndReached = rememberUpdatedState(onEndReached)
            val displayRowsCount = displayRows.size
            // Restarts whenever the row count changes, so each batch of appended rows arms one
            // more end-of-list callback. It does nothing while the list is empty.
            LaunchedEffect(listState, displayRowsCount) {
                if (displayRows.isNotEmpty()) {
                    snapshotFlow {
                        // With nothing laid out yet there is no last visible item, so this reports
                        // false.
                        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                            ?: return@snapshotFlow false
                        // With 50 items, the end is reached once the item at index 49 is laid out.
                        // The callback fires once per start of the effect, on the first true
                        // value.
                        listState.layoutInfo.totalItemsCount > 0 &&
                            lastVisible >= listState.layoutInfo.totalItemsCount - 1
                    }
                        .distinctUntilChanged()
                        .first { it }
                    latestOnEndReached.value()
                }
            }
        }
        // With fill = false the list takes only the height its rows need, up to the remaining
        // space, which leaves room for the footer.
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
