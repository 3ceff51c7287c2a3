/*
 * Shows the delivery-note list by reading state from a view model and passing it to the shared
 * sales list scaffold. Tab counts become pill tabs, while tab selection, header sorting and
 * loading more rows go back to the view model. The new button and row clicks push the sales
 * document editor through the navigator. A remembered pick value opens a pick dialog for moving
 * delivery notes into an invoice, and closing the dialog clears it.
 */
package de.jalletix.app.screens.sales

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.rdSortDate
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject

@Composable
fun DeliveryNotesScreen(route: Route.DeliveryNotes) {
    val vm: DeliveryNotesListViewModel = koinViewModel()
    val s by vm.state.collectAsState()
    val navigator = koinInject<Navigator>()
    // Null means no dialog is open. The secondary action sets this value and the dialog's close
    // callback resets it, and remember keeps it across recompositions.
    var pick by remember { mutableStateOf<SalesPickAction?>(null) }
    // Each tab uses its key as both id and label, and its count is narrowed with toInt.
    val tabs = s.tabCounts.map { (k, n) -> PillTab(k, k, n.toInt()) }
    // Before a summary exists, the footer shows 0 unbilled notes.
    val unbilled = s.summary?.extraCount ?: 0L
    SalesListScaffold(
        listId = "delivery-notes",
        title = RdTheme.strings.navDeliveryNotes,
        subtitle = "Lieferscheine ohne Preise · lassen sich gesammelt in eine Rechnung übernehmen",
        primaryLabel = "Neuer Lieferschein",
        onPrimary = { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.DeliveryNote)) },
        secondaryActions = listOf(
            SalesListAction("In Rechnung übernehmen", "receipt_long") { pick = SalesPickAction.DeliveryNotesToInvoice },
        ),
        tabs = tabs,
        selectedTab = s.filter,
        onSelectTab = vm::setFilter,
        columns = deliveryColumns(),
        rows = s.rows,
        footerLeft = salesStrings.entriesCount(s.totalCount),
        footerRight = "$unbilled Lieferscheine noch nicht berechnet",
        onRowClick = { row ->
            navigator.push(Route.SalesDocumentEditor(SalesDocumentType.DeliveryNote, row.id, displayLabel = row.numberOrNull()))
        },
        state = s,
        onSortHeader = vm::toggleSort,
        onLoadMore = vm::loadMore,
    )
    // Only drawn while pick is non-null.
    pick?.let { action -> SalesPickDialog(action) { pick = null } }
}

/**
 * Customer sorts lowercased so case does not affect order. Delivery date sorts on rdSortDate's
 * value, or an empty string when that returns null.
 */
fun deliveryColumns(): List<RdColumn<SalesListRow>> = listOf(
    RdColumn("Nummer", RdColumnWidth.Fixed(130.dp), sortValue = { it.number }) { Text(it.number) },
    RdColumn("Kunde", RdColumnWidth.Weighted(), sortValue = { it.customerName.lowercase() }, minWidth = 160.dp) { Text(it.customerName) },
    RdColumn("Auftrag", RdColumnWidth.Fixed(130.dp), priority = 3) { Text(it.referenceText) },
    RdColumn("Lieferdatum", RdColumnWidth.Fixed(110.dp), sortValue = { rdSortDate(it.date) ?: "" }, priority = 1) { Text(it.date) },
    RdColumn("Positionen", RdColumnWidth.Fixed(200.dp), priority = 4) { Text(it.positionsText) },
    RdColumn("Rechnung", RdColumnWidth.Fixed(130.dp), priority = 2) { Text(it.progressText) },
    RdColumn("Status", RdColumnWidth.Fixed(130.dp)) { Text(statusLabel(it.status)) },
)
