/*
 * Renders the credit-note list screen. A Koin-injected view model's state is collected and turned
 * into tab pills, table rows and a footer total, and all of it is passed to SalesListScaffold. The
 * scaffold's tab selection, sort-header and load-more callbacks go straight back to the view
 * model. Creating a credit note or clicking a row pushes the credit-note document editor through
 * the injected Navigator, and the Storno action opens a pick dialog.
 */
package de.jalletix.app.screens.sales

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.core.money.Money
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.rdSortDate
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun CreditNotesScreen(route: Route.CreditNotes) {
    val vm = koinViewModel<CreditNotesListViewModel>()
    val nav = koinInject<Navigator>()

    val state by vm.state.collectAsState()
    // A null value means no dialog is shown; the Storno action sets it and the dialog's dismiss
    // callback resets it.
    var pick by remember { mutableStateOf<SalesPickAction?>(null) }

    // Each tabCounts entry becomes a pill that uses its key as both identifier and label, with the
    // count shown beside it.
    val tabs = state.tabCounts.map { (k, c) -> PillTab(k, k, c) }
    val rows = state.rows
    // The total is the summary's sum across every status key it reports; if there is no summary,
    // or sum yields null, the footer shows zero.
    val total = state.summary?.let { it.sum(it.byStatus.keys) ?: Money.zero() } ?: Money.zero()

    SalesListScaffold(
        listId = "credit-notes",
        title = RdTheme.strings.navCreditNotes,
        subtitle = "Korrekturen bleiben mit der Originalrechnung verknüpft — finalisierte Rechnungen werden nie überschrieben",
        primaryLabel = "Rechnungskorrektur",
        onPrimary = { nav.push(Route.SalesDocumentEditor(SalesDocumentType.CreditNote)) },
        secondaryActions = listOf(
            SalesListAction("Storno", "block") { pick = SalesPickAction.InvoiceStorno },
        ),
        tabs = tabs,
        selectedTab = state.filter,
        onSelectTab = vm::setFilter,
        columns = creditColumns(),
        rows = rows,
        footerLeft = salesStrings.entriesCount(state.totalCount),
        footerRight = "Gutschriften − ${money(total)}",
        onRowClick = { nav.push(Route.SalesDocumentEditor(SalesDocumentType.CreditNote, it.id, displayLabel = it.numberOrNull())) },
        state = state,
        onSortHeader = vm::toggleSort,
        onLoadMore = vm::loadMore,
    )

    pick?.let { SalesPickDialog(it) { pick = null } }
}

/**
 * Only columns given a sortValue can be sorted from their header.
 */
fun creditColumns(): List<RdColumn<SalesListRow>> = listOf(
    RdColumn("Nummer", RdColumnWidth.Fixed(130.dp),
        sortValue = { it.number }) { Text(it.number, style = RdTheme.typography.body) },
    RdColumn("Bezug", RdColumnWidth.Fixed(130.dp), priority = 2) {
        Text(it.referenceText, style = RdTheme.typography.body, color = RdTheme.colors.muted)
    },
    RdColumn("Kunde", RdColumnWidth.Weighted(), minWidth = 160.dp,
        sortValue = { it.customerName.lowercase() }) {
        Text(it.customerName, style = RdTheme.typography.body, maxLines = 1)
    },
    RdColumn("Datum", RdColumnWidth.Fixed(110.dp), priority = 1,
        sortValue = { rdSortDate(it.date) ?: "" }) {
        Text(it.date, style = RdTheme.typography.body, color = RdTheme.colors.muted)
    },
    RdColumn("Grund", RdColumnWidth.Fixed(220.dp), priority = 3) {
        Text(it.reasonText, style = RdTheme.typography.body,
            color = RdTheme.colors.muted, maxLines = 1)
    },
    RdColumn("Betrag", RdColumnWidth.Fixed(120.dp), align = TextAlign.End,
        sortValue = { it.amount }) {
        // The amount is displayed with a leading minus sign, while sorting uses the unsigned
        // stored amount.
        Text("−${money(it.amount)}", style = RdTheme.typography.body, color = RdTheme.colors.ink)
    },
    RdColumn("Status", RdColumnWidth.Fixed(130.dp)) {
        Text(statusLabel(it.status))
    },
)
