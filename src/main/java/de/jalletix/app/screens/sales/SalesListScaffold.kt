package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.screens.ListEmptyState
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.PersistListState
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.RdAction
import de.jalletix.ui.components.RdActionBar
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.RdSort
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Shared list-page scaffold for the sales lists. It only re-arranges the existing
 * building blocks:
 *
 * - a [RdActionBar] (secondary actions plus the primary CTA with kbd-hint), a
 *   [PillTabs] filter row and a [RdSearchField] sit ABOVE the table;
 * - the [DataTable] shows the rows, a status footer and the empty state;
 * - [RegisterShortcuts] binds the primary action and focusing the search field;
 * - [PersistListState] keeps the active tab under the page-specific list id.
 */
@Composable
fun SalesListScaffold(
    listId: String,
    title: String,
    subtitle: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryActions: List<SalesListAction>,
    tabs: List<PillTab<String>>,
    selectedTab: String,
    onSelectTab: (String) -> Unit,
    columns: List<RdColumn<SalesListRow>>,
    rows: List<SalesListRow>,
    footerLeft: String,
    footerRight: String,
    onRowClick: (SalesListRow) -> Unit,
    /** Optional, page-specific affordances rendered next to the search. */
    extraToolbar: (@Composable () -> Unit)? = null,
    /** Optional override of the primary kbd-hint (defaults to the platform `new` shortcut). */
    primaryKbdHint: String? = null,
    /** Icon of the primary action. Defaults to the generic `add` glyph. */
    primaryIcon: String? = "add",
    /** Server state (sort header, loading flags); `null` keeps local-only behavior. */
    state: SalesListUiState? = null,
    /** Header sort toggle, called with the header of the clicked column. */
    onSortHeader: ((String) -> Unit)? = null,
    /** Loads the next page; forwarded to the table. */
    onLoadMore: (() -> Unit)? = null,
) {
    val s = RdTheme.spacing
    val typo = RdTheme.typography
    val c = RdTheme.colors

    val searchFocus = remember { FocusRequester() }
    // Keyed on listId, so switching to another list page starts with an empty search instead of
    // carrying the old query over.
    var query by remember(listId) { mutableStateOf("") }
    // Remembered without keys, so RegisterShortcuts gets the same lambda instance on every
    // recomposition.
    val focusSearch = remember<() -> Unit> { { searchFocus.requestFocus() } }

    RegisterShortcuts(
        onPrimary,
        onFilter = focusSearch,
    )

    // Client-side row filter over the loaded rows; a non-blank query reduces this list.
    val visibleRows = remember(rows, query) {
        // A blank query passes the original list through unfiltered. Matching trims and lowercases
        // the query first, so "  Ab " matches "ab".
        if (query.isBlank()) rows else rows.filter { it.matches(query) }
    }
    // Uses the same blank check as visibleRows, so the footer and empty state agree with what the
    // table shows.
    val filtering = query.isNotBlank()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = s.pagePaddingSide,
                end = s.pagePaddingSide,
                top = s.pagePaddingTop,
                bottom = s.pagePaddingBottom,
            ),
        verticalArrangement = Arrangement.spacedBy(s.sectionGapSm),
    ) {
        // Page head: title/subtitle + primary CTA (kbd-hint passed into the primary action).
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column {
                BasicText(
                    title,
                    style = typo.pageTitle.copy(color = c.ink),
                )
                BasicText(
                    subtitle,
                    style = typo.small.copy(color = c.muted),
                )
            }
            // The primary action is always appended after the secondary ones. Its hint falls back
            // to the platform's `new` shortcut when no override is given.
            RdActionBar(
                secondaryActions.map { RdAction(it.label, it.onClick, it.icon) } +
                    RdAction(
                        label = primaryLabel,
                        onClick = onPrimary,
                        icon = primaryIcon,
                        kbdHint = primaryKbdHint ?: RdTheme.platform.shortcuts.new,
                        primary = true,
                    ),
                modifier = Modifier.weight(1f).padding(start = 16.dp),
            )
        }

        // Filter tabs + search (kept above the table).
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PillTabs(tabs = tabs, selected = selectedTab, onSelect = onSelectTab)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The query lives only in this composable. It is not persisted with the tab and
                // resets when listId changes.
                RdSearchField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = "Filtern",
                    shortcut = RdTheme.platform.shortcuts.filter,
                    focusRequester = searchFocus,
                    modifier = Modifier.width(200.dp),
                )
                extraToolbar?.invoke()
            }
        }

        // Restore the active tab under the page-specific list id, once the first load has brought
        // the real tabs (before it they are the placeholder "Alle" alone).
        if (state == null || state.summary != null) PersistListState(
            listId = listId,
            current = selectedTab,
            options = tabs.map { t -> t.value },
            onRestore = onSelectTab,
        )

        // Sort arrow: the server's sort header if it names a column, else the first
        // date column descending.
        val sort = if (onSortHeader != null) {
            // The elvis applies to the whole server branch: when state is null, has no sortHeader,
            // or names a header not among the columns, the first date column sorted descending is
            // shown instead. With no date column either, no arrow is drawn.
            state?.let { st ->
                st.sortHeader?.let { h ->
                    columns.indexOfFirst { it.header == h }
                        .takeIf { it >= 0 }
                        ?.let { RdSort(it, st.sortAscending) }
                }
            } ?: columns.indexOfFirst { it.header in SalesListDateHeaders }
                .takeIf { it >= 0 }
                ?.let { RdSort(it, ascending = false) }
        } else {
            // Without a sort callback no arrow is drawn, even if state carries a sort header.
            null
        }

        // Every entry of columns must have a valid header, because a clicked column index is
        // looked up directly in columns. If tabs is empty, selectedTab never equals the null first
        // value, so the empty state always counts as filtered.
        DataTable(
            columns = columns,
            rows = visibleRows,
            rowKey = { it.id },
            onRowClick = onRowClick,
            sort = sort,
            onSortChange = when (onSortHeader) {
                // Map the clicked column index to its header.
                null -> null
                else -> { columnIndex: Int -> onSortHeader(columns[columnIndex].header) }
            },
            onLoadMore = onLoadMore,
            listId = listId,
            footer = {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Order sets precedence: an error hides any loading flag, and loading wins
                    // over loadingMore. A null state adds no suffix.
                    val status = when {
                        state?.error != null -> " · Laden fehlgeschlagen"
                        state?.loading == true -> " · wird geladen …"
                        state?.loadingMore == true -> " · weitere werden geladen …"
                        else -> ""
                    }
                    // While filtering, the count covers only loaded rows, for example 3 matches
                    // among 40 loaded rows gives "3 von 40 geladenen Einträgen".
                    BasicText(
                        if (filtering) {
                            // Filtered count relative to the loaded rows.
                            "${visibleRows.size} von ${rows.size} geladenen Einträgen$status"
                        } else {
                            "$footerLeft$status"
                        },
                        style = typo.small.copy(color = c.muted),
                    )
                    // footerRight is shown only when no search is active.
                    if (!filtering) {
                        BasicText(
                            footerRight,
                            style = typo.small.copy(color = c.ink, fontWeight = FontWeight.Medium),
                        )
                    }
                }
            },
            emptyState = {
                // Treat the list as filtered while searching, with loaded rows, or on a
                // tab other than the first one.
                ListEmptyState(
                    noun = title,
                    ctaLabel = primaryLabel,
                    onCta = onPrimary,
                    filtered = filtering || rows.isNotEmpty() ||
                        selectedTab != tabs.firstOrNull()?.value,
                )
            },
        )
    }
}

/**
 * Case-insensitive substring match over all listed text fields, where a single field containing
 * the needle is enough. Kotlin's lowercase() is locale-invariant, so results do not depend on the
 * device locale.
 */
private fun SalesListRow.matches(query: String): Boolean {
    val needle = query.trim().lowercase()
    return listOf(
        number,
        customerName,
        date,
        secondaryDate,
        referenceText,
        amountText,
        formatText,
        levelText,
    ).any { it.lowercase().contains(needle) }
}
