/*
 * Builds the bookings journal screen from the view model's UI state: a scaffold with filter, CSV
 * export, audit export and create actions, wrapped around a content panel chosen by the load
 * status. User input becomes either a JournalEvent passed to viewModel.onEvent or a route pushed
 * on the navigator. The screen keeps no state of its own apart from the export launcher. Escape
 * handling closes one layer per press, in a fixed order. A separate preview renders only the empty
 * state, with no view model or navigator.
 */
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
    // The delegated state recomposes the screen on each new uiState emission. Because the lambdas
    // below read state through the delegate when they run, they see the current value rather than
    // a captured copy.
    val state by viewModel.uiState.collectAsState()

    // Launcher für den CSV-Export: legt eine Zieldatei an.
    val exportCsvLauncher = rememberCsvExportLauncher { exportedFile ->
        viewModel.onEvent(JournalEvent.ExportCsv(exportedFile))
    }

    // Each dismiss closes only the first matching layer. One Escape press clears a non-empty
    // selection; the next press closes an open filter panel; a further press pops the route. If
    // none of these applies, the press does nothing.
    DismissOnEscapeCloseLayer(
        scope = DismissScope.GENERAL,
        onDismiss = {
            when {
                // The selection is checked before the filter panel, so an open panel stays open
                // while any rows are still selected.
                state.selected.isNotEmpty() ->
                    viewModel.onEvent(JournalEvent.ClearSelection)
                state.filterPanelOpen ->
                    viewModel.onEvent(JournalEvent.ToggleFilterPanel)
                // Without the canPop guard, a dismiss on the root screen would try to pop an empty
                // back stack.
                navigator.canPop -> navigator.pop()
            }
        },
    ) {
        // The test status comes from the same LoadStatus that picks the panel kind below. This
        // keeps the test tag in line with what is shown.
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
                    onClick = { navigator.push(Route.BookingEditor(id = null)) },
                    iconName = "add",
                    modifier = Modifier.testTag("journal.add"),
                )
            },
        ) {
            // The when is used as a value, so it must cover every LoadStatus. A new status
            // therefore needs its own branch here.
            RdContentPanel(
                kind = when (state.LoadStatus) {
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
                // JournalBody gets the whole state, the view model and the navigator, so its
                // events go through the same onEvent and push paths as the actions above.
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
 * The preview never calls JournalScreen. It only shows the empty state inside a scaffold with
 * fixed German texts.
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
 * Passed as the entityType of the audit log export route. The dialog is therefore opened for
 * journal entries.
 */
private const val ENTITY_JOURNAL = "JOURNAL"
