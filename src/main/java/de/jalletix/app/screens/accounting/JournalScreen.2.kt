package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.RdAction
import de.jalletix.ui.components.RdActionBar
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.RdSort
import de.jalletix.ui.theme.RdTheme

// ---------------------------------------------------------------------------
// Hauptkomposable
// ---------------------------------------------------------------------------

/**
 * Buchungs-Journal.
 *
 * Tabellarische Übersicht aller Buchungen mit Filter-Panel, Sortierung,
 * Suche, Mehrfachauswahl sowie Lade-, Fehler- und Leerzustand.
 */
@Composable
fun JournalScreen(
    viewModel: JournalViewModel,
    navigator: Navigator,
) {
    // Every new uiState value recomposes the screen. All branches below read this one snapshot.
    val state by viewModel.uiState.collectAsState()

    // Launcher für den CSV-Export: legt eine Zieldatei an.
    val exportCsvLauncher = rememberCsvExportLauncher { exportedFile ->
        viewModel.onEvent(JournalEvent.ExportCsv(exportedFile))
    }

    DismissOnEscapeCloseLayer(
        scope = DismissScope.GENERAL,
        onDismiss = {
            when {
                // Escape closes one layer per press, in this order: first the selection, then the
                // filter panel, and only then the route. Nothing happens when there is no
                // selection, the panel is closed and the navigator cannot pop.
                state.selected.isNotEmpty() ->
                    viewModel.onEvent(JournalEvent.ClearSelection)
                state.filterPanelOpen ->
                    viewModel.onEvent(JournalEvent.ToggleFilterPanel)
                navigator.canPop -> navigator.pop()
            }
        },
    ) {
        // The status in the test data comes from the same LoadStatus that drives the content
        // panel, so both always agree on the state.
        RdScreenScaffold(
            navigator = navigator,
            test = RdScreenTest(screen = "JournalScreen", status = state.LoadStatus.toTestStatus()),
            title = accountingStrings.journalTitle,
            subtitle = accountingStrings.journalSubtitle,
            actions = {
                RdButton(
                    label = accountingStrings.filterButton,
                    onClick = { viewModel.onEvent(JournalEvent.ToggleFilterPanel) },
                    variant = RdButtonVariant.SECONDARY,
                    iconName = "filter_list",
                    modifier = Modifier.testTag("journal.filter"),
                )
                // CSV-Export öffnet einen Speicherort-Dialog.
                RdButton(
                    label = accountingStrings.exportCsvButton,
                    onClick = {
                        exportCsvLauncher.createCsvFile(
                            suggestedFileName = "Buchungsjournal.csv",
                        )
                    },
                    variant = RdButtonVariant.SECONDARY,
                    iconName = "download",
                    modifier = Modifier.testTag("journal.export"),
                )
                // CSV-Export des Prüfprotokolls.
                RdButton(
                    label = accountingStrings.audit.AuditLogExportCsvLabel,
                    onClick = {
                        navigator.push(Route.AuditLogExportDialog(entityType = ENTITY_JOURNAL))
                    },
                    variant = RdButtonVariant.SECONDARY,
                    iconName = "history",
                    modifier = Modifier.testTag("journal.auditExport"),
                )
                RdButton(
                    label = accountingStrings.journalSecondaryCreate,
                    onClick = { navigator.push(Route.BookingEditor(bookingId = null)) },
                    iconName = "add",
                    modifier = Modifier.testTag("journal.add"),
                )
            },
        ) {
            RdContentPanel(
                kind = when (state.LoadStatus) {
                    // Because this when is used as an expression, it must cover every LoadStatus.
                    // A new status therefore needs a panel state mapped here before this compiles.
                    de.jalletix.app.data.model.LoadStatus.Loading -> RdPanelState.Loading
                    de.jalletix.app.data.model.LoadStatus.Error -> RdPanelState.ErrorState
                    de.jalletix.app.data.model.LoadStatus.Empty -> RdPanelState.EmptyState
                    de.jalletix.app.data.model.LoadStatus.Ready -> RdPanelState.Content
                },
                emptyLabel = accountingStrings.emptyJournal,
                errorTitle = localize("journal.error.title"),
                errorMessage = localize("journal.error.message"),
                retryLabel = localize("journal.error.retry"),
                onRetry = { viewModel.onEvent(JournalEvent.Reload) },
            ) {
                JournalBody(
                    state = state,
                    viewModel = viewModel,
                    navigator = navigator,
                )
            }
        }
    }
}

/**
 * This lays out the search field and toolbar, then the filter panel and bulk bar when they apply,
 * then the table. Shortcuts for new booking and search are registered while this is composed.
 */
@Composable
fun JournalBody(
    state: JournalUiState,
    viewModel: JournalViewModel,
    navigator: Navigator,
    modifier: Modifier = Modifier,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The FocusRequester is remembered so the search shortcut and the search field keep sharing
    // the same instance across recompositions.
    val filterFocus = remember { FocusRequester() }

    // Globale Tastaturkürzel: Neu und Suche.
    RegisterShortcuts(
        onNew = { navigator.push(Route.BookingEditor(bookingId = null)) },
        onSearch = { filterFocus.requestFocus() },
    )

    // The toolbar, the optional panels and the table are stacked with 12 dp between them.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // --- Suchfeld + Toolbar ----------------------------------------
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The search area has a fixed width of 260 dp, and the action bar takes the remaining
            // width.
            Row(
                modifier = Modifier.width(260.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This field is bound to filterFocus, which makes the search shortcut land here.
                RdSearchField(
                    value = state.searchText,
                    onValueChange = viewModel::onSearchTextChange,
                    placeholder = accountingStrings.searchPlaceholder,
                    modifier = Modifier.fillMaxWidth(),
                    focusRequester = filterFocus,
                )
            }

            // listOfNotNull drops the reset action while no filter is active. The DATEV export is
            // placed in the overflow instead of the visible bar.
            RdActionBar(
                actions = listOfNotNull(
                    RdAction(
                        label = accountingStrings.filterButton,
                        icon = "filter_list",
                        onClick = viewModel::toggleFilterPanel,
                    ),
                    if (state.filter.isActive) {
                        RdAction(
                            label = accountingStrings.filterReset,
                            onClick = viewModel::resetFilter,
                        )
                    } else null,
                    RdAction(
                        label = accountingStrings.journalSecondaryCreate,
                        icon = "add",
                        onClick = { navigator.push(Route.BookingEditor(bookingId = null)) },
                    ),
                    RdAction(
                        label = RdTheme.strings.datevExportDialogTitle,
                        icon = "ios_share",
                        isOverflow = true,
                        onClick = { navigator.push(Route.DatevExportDialog) },
                    ),
                ),
                modifier = Modifier.weight(1f).padding(start = 16.dp),
            )
        }

        // --- Filter-Panel (aufklappbar) ---------------------------------
        if (state.filterPanelOpen) {
            // The filter panel is shown only while filterPanelOpen is true. This is the same flag
            // that Escape clears as its second step.
            FilterPanel(state, viewModel)
        }

        // --- Bulk-Aktionsleiste (sichtbar wenn Auswahl vorhanden) -------
        if (state.selected.isNotEmpty()) {
            // The bulk bar is tied to a non-empty selection. Clearing the selection, including
            // through Escape, hides it again.
            BulkActionBar(state, viewModel)
        }

        // --- Tabelle ----------------------------------------------------
        val columns = listOf(
            RdColumn(
                header = accountingStrings.colDate,
                width = RdColumnWidth.Fixed(90.dp),
                sortable = true,
                content = { row -> dateCell(colors, row) },
            ),
            RdColumn(
                header = accountingStrings.colDocument,
                width = RdColumnWidth.Fixed(110.dp),
                sortable = true,
                priority = 2,
                content = { row -> documentCellContent() },
            ),
            RdColumn(
                header = accountingStrings.colText,
                width = RdColumnWidth.Weighted(),
                sortable = true,
                minWidth = 140.dp,
                content = { row -> textCellContent(row) },
            ),
            RdColumn(
                header = accountingStrings.colDebit,
                width = RdColumnWidth.Fixed(130.dp),
                content = { row -> debitCell(colors, row) },
            ),
            RdColumn(
                header = accountingStrings.colCredit,
                width = RdColumnWidth.Fixed(130.dp),
                content = { row -> creditCell(colors, row) },
            ),
            RdColumn(
                header = accountingStrings.colTax,
                width = RdColumnWidth.Fixed(80.dp),
                priority = 3,
                content = { row -> taxCell(colors, row) },
            ),
            RdColumn(
                header = accountingStrings.colAmount,
                width = RdColumnWidth.Fixed(110.dp),
                align = TextAlign.End,
                sortable = true,
                content = { row -> amountCellContent() },
            ),
            RdColumn(
                header = accountingStrings.colStatus,
                width = RdColumnWidth.Fixed(140.dp),
                content = { row -> statusCellContent() },
            ),
        )

        // Ohne gewählte Spalte wird absteigend nach Datum sortiert.
        val sort = columns.indexOfFirst { it.header == (state.sortHeader ?: accountingStrings.colDate) }
            .takeIf { it >= 0 }
            ?.let { col -> RdSort(column = col, ascending = if (state.sortHeader == null) false else state.sortAscending) }

        // The sort passed in is derived from state.sortHeader. With no header chosen, the date
        // column is marked descending. A stored header that matches no column header gives no sort
        // at all. onSortChange turns the column index back into header text, so the view model
        // keeps a header string, not an index. Rows with a blank id are keyed by hashCode instead
        // of id.
        DataTable(
            columns = columns,
            rows = state.rows,
            modifier = Modifier.fillMaxWidth(),
            rowKey = { row -> row.id.ifBlank { row.hashCode() } } ,
            onRowClick = { row ->
                if (row.id.isNotBlank()) {
                    // Only rows with a non-blank id open the editor. Clicks on rows without an id
                    // do nothing.
                    navigator.push(Route.BookingEditor(bookingId = row.id))
                }
            },
            sort = sort,
            onSortChange = { col ->
                columns.getOrNull(col)?.let { viewModel.onSortChange(it.header) }
            },
            selectable = true,
            selectedRows = state.selected,
            onSelectionChange = { row -> viewModel.onEvent(JournalEvent.RowSelected(row.id)) },
            headerLeading = {
                JournalTableHeader(
                    state = state,
                    typography = typography,
                    colors = colors,
                    viewModel = viewModel,
                )
            },
            testTag = "journal",
            emptyContent = {
                RdEmptyState(
                    title = accountingStrings.emptyJournal,
                    subtitle = accountingStrings.emptyJournalSubtitle,
                    actionLabel = accountingStrings.emptyJournalAction,
                    onAction = { navigator.push(Route.BookingEditor(bookingId = null)) },
                )
            },
        )
    }
}

/**
 * The preview renders only the scaffold with the empty state, so it needs neither a view model nor
 * a navigator.
 */
@Preview
@Composable
private fun JournalScreenPreview() {
    RdPreviewSurface {
        RdScreenScaffold(title = "Buchungsjournal", subtitle = "Vorschau") {
            RdEmptyState(
                title = accountingStrings.emptyJournal,
                subtitle = accountingStrings.emptyJournalSubtitle,
            )
        }
    }
}

/**
 * Entity type passed to the audit log export dialog so the export covers journal entries.
 */
private const val ENTITY_JOURNAL = "JOURNAL"
