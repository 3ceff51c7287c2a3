/*
 * Shows the orders list by passing the view model's state into the shared sales list scaffold, and
 * defines the list's columns. The composable takes its view model and navigator from Koin. It
 * turns the per-status tab counts into pill tabs and sends filter, sort and paging callbacks back
 * to the view model. Row clicks and the primary action push the order editor, opening an existing
 * order by id when a row is clicked. In the column definitions, customer names sort by their
 * lowercased form, so sorting ignores case. Dates that rdSortDate cannot turn into a key fall back
 * to an empty string.
 */
package de.jalletix.app.screens.sales

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.core.money.Money
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.rdSortDate
import de.jalletix.ui.theme.RdTheme

/** Order confirmations: order value + the reference to the originating quote, and which settlement documents already exist (progress/final invoice). */
@Composable
fun OrdersScreen(route: Route.Orders) {
    val vm: OrdersListViewModel = koinViewModel()
    // Collecting the StateFlow as Compose state recomposes the screen on every new emission, so
    // tabs, rows and footer always follow the latest list state.
    val state by vm.state.collectAsState()
    val navigator: Navigator = koinInject()
    val str = RdTheme.strings
    // Null means no picker dialog is shown. The "Lieferschein" action sets it, and the block at
    // the end of the function reacts to that.
    var pick by remember { mutableStateOf<SalesPickAction?>(null) }
    // Each (status, count) entry becomes one tab, with the status passed as both of its first two
    // arguments.
    val tabs = state.tabCounts.map { (status, count) -> PillTab(status, status, count) }
    val rows = state.rows
    // The summary may be null, for example before it is available. The footer amount below then
    // falls back to Money.zero().
    val s = state.summary
    // Amount of the orders that has not been invoiced yet, shown in the footer.
    val notYetInvoiced = s?.extraAmount ?: Money.zero()
    // The callbacks are wrapped in remember, keyed on navigator or vm, so the scaffold gets the
    // same lambda instances across recompositions.
    SalesListScaffold(
        listId = "orders",
        title = str.navOrders,
        subtitle = "Auftragsbestätigungen mit Stand der Abschlags- und Schlussrechnungen",
        primaryLabel = "Neuer Auftrag",
        onPrimary = remember(navigator) { { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Order)) } },
        secondaryActions = listOf(SalesListAction("Lieferschein", "local_shipping", remember { { pick = SalesPickAction.OrderToDeliveryNote } })),
        tabs = tabs, selectedTab = state.filter, onSelectTab = remember(vm) { vm::setFilter },
        columns = orderColumns(),
        rows = rows,
        footerLeft = getSalesStrings().entriesCount(state.totalCount),
        footerRight = "Noch nicht berechnet " + money(notYetInvoiced),
        onRowClick = remember(navigator) {
            { row -> navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Order, row.id, displayLabel = row.numberOrNull())) }
        },
        state = state,
        onSortHeader = remember(vm) { vm::toggleSort }, onLoadMore = remember(vm) { vm::loadMore },
    )
    // The dialog is composed only while pick is non-null. Dismissing it sets pick back to null,
    // which removes the dialog on the next recomposition.
    pick?.let { action ->
        SalesPickDialog(action, onDismiss = remember { { pick = null } })
    }
}

/** Column definitions of the orders list; "Aus Angebot", "Abrechnung" and "Status"
 *  have no sort accessor. */
internal fun orderColumns(): List<RdColumn<SalesListRow>> = listOf(
    RdColumn(
        "Nummer", RdColumnWidth.Fixed(130.dp),
        sortValue = { it.number },
    ) { row -> Text(row.number) },
    RdColumn("Kunde", RdColumnWidth.Weighted(), minWidth = 160.dp, sortValue = { it.customerName.lowercase() }) { row -> Text(row.customerName) },
    RdColumn("Aus Angebot", RdColumnWidth.Fixed(130.dp), priority = 3) { row -> Text(row.referenceText) },
    RdColumn("Datum", RdColumnWidth.Fixed(110.dp), sortValue = { rdSortDate(it.date) ?: "" }, priority = 1) { row -> Text(row.date) },
    RdColumn("Abrechnung", RdColumnWidth.Fixed(200.dp), priority = 2) { row -> Text(row.progressText) },
    RdColumn("Auftragswert", RdColumnWidth.Fixed(130.dp), align = TextAlign.End, sortValue = { it.amount }) { row -> Text(money(row.amount)) },
    RdColumn("Status", RdColumnWidth.Fixed(130.dp)) { row -> Text(statusLabel(row.status)) },
)
