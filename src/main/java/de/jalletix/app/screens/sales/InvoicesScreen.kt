/*
 * Shows the invoice list by reading state from a Koin-injected list view model and handing rows,
 * tab counts, sums and column definitions to the shared sales list scaffold. User actions go back
 * to the view model (filter, year, sort, load more, zip export) or to the navigator, which opens
 * the invoice editor either empty or for a clicked row's id. A locally held flag controls the
 * recurring-invoice dialog, and the year dropdown appears only when the state lists years.
 */
package de.jalletix.app.screens.sales

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.util.FileChoosers
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.rdSortDate
import de.jalletix.ui.theme.RdTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun InvoicesScreen(route: Route.Invoices) {
    val vm = koinViewModel<InvoicesListViewModel>()
    // Each new emission of the view model state recomposes the screen, so every value derived
    // below is recomputed from the latest snapshot.
    val uiState by vm.state.collectAsState()
    val navigator = koinInject<Navigator>()
    // Kept with remember, so the dialog flag lives only as long as this composition; the recurring
    // action sets it and the dialog's dismiss callback clears it.
    var showRecurring by remember { mutableStateOf(false) }
    // Tied to this composition, so an export started from here is cancelled once the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val years = uiState.years.map { it.toString() }
    // The state's chosen year wins; otherwise the first listed year; with no years at all a fixed
    // literal year is shown, though the dropdown is then hidden anyway.
    val selectedYear = uiState.year?.toString() ?: years.firstOrNull() ?: LocalDate(2026, 1, 1).year.toString()

    // The whole state is passed in addition to its individual fields, and sort and paging
    // callbacks go straight to the view model.
    SalesListScaffold(
        listId = "invoices",
        title = RdTheme.strings.navInvoices,
        subtitle = "PDF, XRechnung und ZUGFeRD aus einem Rechnungsmodell",
        primaryLabel = "Neue Rechnung",
        onPrimary = { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice)) },
        secondaryActions = listOf(
            SalesListAction(
                label = SalesStrings.recurringButton,
                icon = "event_repeat",
                onClick = { showRecurring = true },
            ),
            SalesListAction(
                label = "Exportieren",
                icon = "download",
                onClick = { exportInvoicesZip(uiState.totalCount, vm, scope) },
            ),
        ),
        tabs = uiState.tabCounts.map { (tab, count) -> PillTab(value = tab, label = tab, count = count) },
        selectedTab = uiState.filter,
        onSelectTab = vm::setFilter,
        columns = invoiceColumns(),
        rows = uiState.rows,
        footerLeft = SalesStrings.entriesCount(uiState.totalCount),
        footerRight = "Summe brutto ${money(uiState.filteredSum)}",
        onRowClick = { row ->
            navigator.push(
                Route.SalesDocumentEditor(
                    SalesDocumentType.Invoice,
                    id = row.id,
                    displayLabel = row.numberOrNull(),
                ),
            )
        },
        extraToolbar = {
            if (years.isNotEmpty()) {
                // Options are year strings, so the pick is parsed back to Int; a string that fails
                // to parse reaches setYear as null.
                RdDropdown(
                    selected = selectedYear,
                    options = years,
                    onSelect = { vm.setYear(it.toIntOrNull()) },
                    label = { it },
                )
            }
        },
        state = uiState,
        onSortHeader = vm::toggleSort,
        onLoadMore = vm::loadMore,
    )
    if (showRecurring) RecurringDialog { showRecurring = false }
}

/** Saves all invoices as a zip archive; does nothing when the list is empty. */
private fun exportInvoicesZip(count: Int, viewModel: InvoicesListViewModel, scope: CoroutineScope) {
    // The total count is read when the export action is clicked, so an empty list opens no file
    // chooser.
    if (count == 0) return
    FileChoosers.saveInBackground(scope, "Speichern unter\u2026", "Rechnungen.zip") { viewModel.exportZip() }
}

/**
 * Format and Status give no sortValue; customer names are lowercased so sorting ignores case, and
 * dates that rdSortDate cannot convert sort as an empty string.
 */
internal fun invoiceColumns(): List<RdColumn<SalesListRow>> = listOf(
    RdColumn(
        "Nummer",
        RdColumnWidth.Fixed(140.dp),
        sortValue = { it.number },
        cell = { row -> Text(row.number) },
    ),
    RdColumn(
        "Kunde",
        RdColumnWidth.Weighted(),
        sortValue = { it.customerName.lowercase() },
        minWidth = 160.dp,
        cell = { row -> Text(row.customerName) },
    ),
    RdColumn(
        "Datum",
        RdColumnWidth.Fixed(110.dp),
        sortValue = { rdSortDate(it.date) ?: "" },
        priority = 1,
        cell = { row -> Text(row.date) },
    ),
    RdColumn(
        "F\u00e4llig",
        RdColumnWidth.Fixed(110.dp),
        sortValue = { rdSortDate(it.secondaryDate) ?: "" },
        priority = 2,
        cell = { row -> Text(row.secondaryDate) },
    ),
    RdColumn(
        "Format",
        RdColumnWidth.Fixed(120.dp),
        priority = 3,
        cell = { row -> Text(row.formatText) },
    ),
    RdColumn(
        "Brutto",
        RdColumnWidth.Fixed(130.dp),
        align = TextAlign.End,
        sortValue = { it.amount },
        cell = { row -> Text(money(row.amount)) },
    ),
    RdColumn(
        "Status",
        RdColumnWidth.Fixed(140.dp),
        cell = { row -> Text(statusLabel(row.status)) },
    ),
)
