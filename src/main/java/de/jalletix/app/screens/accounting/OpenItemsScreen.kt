/*
 * Renders the accounting open-items view: a switch between customer and supplier items, one aging
 * card per tile, and either an empty-state card or a paged table of items. Everything shown comes
 * from the state of OpenItemsViewModel, and the screen keeps no state of its own. Segment changes
 * and load-more clicks go back to the view model. Navigation goes through the injected Navigator.
 * Row clicks and the per-row payment button both take their destination from openItemRoute, which
 * picks a sales-document editor, an incoming-invoice detail or a customer editor from the row's
 * source kind.
 */
package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.accounting.OpenItemPartyType
import de.jalletix.domain.accounting.OpenItemRow
import de.jalletix.domain.accounting.OpenItemSource
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.ProgressBar
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.SegmentedControl
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The caller's modifier is applied only to the outer column, so spacing and size from outside
 * affect the whole screen and not the individual cards.
 */
@Composable
fun OpenItemsScreen(modifier: Modifier = Modifier) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val navigator = koinInject<Navigator>()
    val vm = koinViewModel<OpenItemsViewModel>()
    // The state is read through a delegate, so each new value from the view model recomposes the
    // screen. Segment, tiles, rows, loading, totalCount and hasMore are all read from this one
    // snapshot.
    val state by vm.state.collectAsState()

    // New-document shortcut opens an empty booking.
    RegisterShortcuts(onNew = { navigator.push(Route.BookingEditor(null)) })

    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Segment Forderungen / Verbindlichkeiten.
        SegmentedControl(
            options = listOf(OpenItemPartyType.CUSTOMER, OpenItemPartyType.SUPPLIER),
            selected = state.segment,
            onSelect = vm::setSegment,
            label = { if (it == OpenItemPartyType.CUSTOMER) accountingStrings.opSegmentReceivables else accountingStrings.opSegmentPayables },
        )

        // Aging tiles of the selected segment.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each tile gets weight 1f, so the tiles share the row width equally. For example,
            // four tiles each take a quarter of it, whatever their amounts are.
            state.tiles.forEach { tile ->
                Card(Modifier.weight(1f)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        BasicText(tile.label, style = t.small.copy(color = c.muted))
                        BasicText(GermanFormat.money(tile.amount), style = t.cardTitle.copy(color = c.ink))
                        // The bar length comes straight from the tile's precomputed fraction, and
                        // its colour from the tile itself. No scaling happens here.
                        ProgressBar(tile.fraction, Modifier.fillMaxWidth(), color = tile.color)
                        // The count is joined to the localized suffix with a space, giving a
                        // caption such as "3 " followed by the suffix.
                        BasicText("${tile.count} ${accountingStrings.agingItemsSuffix}", style = t.caption.copy(color = c.muted))
                    }
                }
            }
        }

        // The empty state needs both conditions. While the first page is still loading with zero
        // rows, the table branch is shown instead, and its footer then reads "0 / totalCount".
        if (state.rows.isEmpty() && !state.loading) {
            Card(Modifier.fillMaxWidth()) {
                // The body text and the call-to-action both follow the current segment. Customers
                // get a new sales invoice, while suppliers open the incoming-invoice detail with a
                // null id.
                EmptyState(
                    title = accountingStrings.opEmpty,
                    body = if (state.segment == OpenItemPartyType.CUSTOMER) {
                        "Offene Forderungen entstehen mit der ersten Rechnung."
                    } else {
                        "Offene Verbindlichkeiten entstehen mit der ersten Eingangsrechnung."
                    },
                    icon = "hourglass_top",
                ) {
                    if (state.segment == OpenItemPartyType.CUSTOMER) {
                        PrimaryButton("Neue Rechnung", { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice)) }, icon = "add")
                    } else {
                        PrimaryButton("Eingangsrechnung erfassen", { navigator.push(Route.IncomingInvoiceDetail(null)) }, icon = "add")
                    }
                }
            }
        } else {
            // The column list is rebuilt on every recomposition. Only document, partner, date, due
            // and open columns supply a sortValue. Partner sorts on the lower-cased name, so case
            // does not split equal names. Missing issue or due dates sort as an empty string and
            // display as a dash. In the open and overdue columns, a row with daysOverdue 5 shows
            // its amount in red and "5" in the overdue column. A row with 0 shows the amount in
            // the accent colour and a dash.
            val columns = listOf<RdColumn<OpenItemRow>>(
                RdColumn(
                    header = accountingStrings.opColDocument,
                    width = RdColumnWidth.Fixed(120.dp),
                    sortValue = { it.documentNumber },
                    cell = { RdCellText(it.documentNumber, color = c.ink) },
                ),
                RdColumn(
                    header = accountingStrings.opColPartner,
                    width = RdColumnWidth.Weighted(),
                    minWidth = 160.dp,
                    sortValue = { it.partnerName.lowercase() },
                    cell = { RdCellText(it.partnerName) },
                ),
                RdColumn(
                    header = accountingStrings.opColDate,
                    width = RdColumnWidth.Fixed(100.dp),
                    sortValue = { it.issueDate?.toString().orEmpty() },
                    cell = { RdCellText(it.issueDate?.let { d -> GermanFormat.date(d) } ?: "—", color = c.muted) },
                ),
                RdColumn(
                    header = accountingStrings.opColDue,
                    width = RdColumnWidth.Fixed(100.dp),
                    sortValue = { it.item.due_date?.toString().orEmpty() },
                    cell = { RdCellText(it.item.due_date?.let { d -> GermanFormat.date(d) } ?: "—", color = c.muted) },
                ),
                RdColumn(
                    header = accountingStrings.opColAmount,
                    width = RdColumnWidth.Fixed(100.dp),
                    align = TextAlign.End,
                    cell = { RdCellText(GermanFormat.money(it.item.original_amount), align = TextAlign.End) },
                ),
                RdColumn(
                    header = accountingStrings.opColPaid,
                    width = RdColumnWidth.Fixed(100.dp),
                    align = TextAlign.End,
                    cell = { RdCellText(GermanFormat.money(it.item.paid_amount), align = TextAlign.End, color = c.muted) },
                ),
                RdColumn(
                    header = accountingStrings.opColOpen,
                    width = RdColumnWidth.Fixed(100.dp),
                    align = TextAlign.End,
                    sortValue = { it.outstanding },
                    cell = { row ->
                        RdCellText(
                            text = GermanFormat.money(row.outstanding),
                            align = TextAlign.End,
                            weight = FontWeight.SemiBold,
                            color = if (row.daysOverdue > 0) c.toneRedFg else c.accentText,
                        )
                    },
                ),
                RdColumn(
                    header = accountingStrings.opColOverdueDays,
                    width = RdColumnWidth.Fixed(120.dp),
                    align = TextAlign.End,
                    cell = { row ->
                        RdCellText(
                            text = if (row.daysOverdue > 0) row.daysOverdue.toString() else "—",
                            align = TextAlign.End,
                            color = if (row.daysOverdue > 0) c.toneRedFg else c.muted,
                        )
                    },
                ),
                RdColumn(
                    header = "",
                    width = RdColumnWidth.Fixed(150.dp),
                    cell = { row ->
                        SecondaryButton(
                            accountingStrings.opActionRecordPayment,
                            { navigator.push(row.openItemRoute()) },
                            size = RdButtonSize.Small,
                        )
                    },
                ),
            )
            // Rows are keyed by item id, so a row keeps its identity when more pages are appended
            // or the order changes. A click on the row and the payment button in the last column
            // push the same route from openItemRoute.
            DataTable(
                columns = columns,
                rows = state.rows,
                modifier = Modifier.fillMaxWidth(),
                rowKey = { it.item.id },
                onRowClick = { navigator.push(it.openItemRoute()) },
                listId = "open-items",
                // Caption with loaded / total count and the load-more action.
                footer = {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The left number is the count of rows loaded so far and the right one is
                        // the total reported in the state. For example, "50 / 120" means 70 items
                        // are not fetched yet.
                        BasicText(
                            "${state.rows.size} / ${state.totalCount} ${accountingStrings.agingItemsSuffix}",
                            style = t.small.copy(color = c.muted),
                        )
                        // The load-more link appears only while hasMore is true. Each click asks
                        // the view model for the next page, and this screen then shows whatever
                        // rows the state contains next.
                        if (state.hasMore) {
                            BasicText(
                                accountingStrings.loadMore,
                                modifier = Modifier.rdClickable(onClick = { vm.loadMore() }),
                                style = t.small.copy(color = c.accentText, fontWeight = FontWeight.Medium),
                            )
                        }
                    }
                },
            )
        }
    }
}

/** Route to the source document of an open item. */
private fun OpenItemRow.openItemRoute(): Route = when (val source = sourceRoute) {
    is OpenItemSource.SalesDocument -> Route.SalesDocumentEditor(SalesDocumentType.Invoice, source.id)
    is OpenItemSource.IncomingInvoice -> Route.IncomingInvoiceDetail(source.id)
    is OpenItemSource.CustomerCredit -> Route.CustomerEditor(source.customerId)
}
