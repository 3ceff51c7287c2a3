/*
 * Shows the list of incoming invoices as a Compose screen. It takes a Navigator and an
 * IncomingInvoicesViewModel from Koin, collects the view model's state, and draws a toolbar above
 * a sortable DataTable built from state.rows. Every way into an invoice detail pushes
 * Route.IncomingInvoiceDetail: a null id creates a new invoice, while an id and number open an
 * existing or imported one. The table asks the view model for more rows through loadMore, and its
 * footer reads the totals from the same state.
 */
package de.jalletix.app.screens.purchases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import de.jalletix.app.screens.ListEmptyState
import de.jalletix.app.screens.ToastNotice
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.StatusBadge
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.rdSortDate
import de.jalletix.ui.components.rdSortNumber
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Liste der Eingangsrechnungen: E-Rechnung öffnen (sekundär), Rechnung
 * anlegen (primär, auch per Tastenkürzel), spaltenbasierte Tabelle mit
 * Fußzeile „Offene Verbindlichkeiten".
 */
@Composable
fun IncomingInvoicesScreen(route: Route.IncomingInvoices) {
    // Colors and typography are read once here and captured by the cell, footer and toolbar
    // lambdas below, so every part of the screen uses the theme of this composition.
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    val navigator = koinInject<Navigator>()
    // koinViewModel ties the view model to the surrounding ViewModelStoreOwner, so its state
    // outlives recomposition of this function.
    val viewModel = koinViewModel<IncomingInvoicesViewModel>()
    // Through the by delegate, every read of state sees the latest emission, and each new emission
    // recomposes the readers. Rows, toast and footer totals therefore always come from one
    // consistent snapshot.
    val state by viewModel.state.collectAsState()

    // The toast is only shown here; clearing it is left to the view model through dismissToast.
    ToastNotice(state.toast, viewModel::dismissToast)

    // This shortcut does the same thing as the primary button and the empty-state CTA, pushing the
    // detail route with a null id. If one of them changes, the others must change with it.
    RegisterShortcuts({ navigator.push(Route.IncomingInvoiceDetail(null)) })

    // The page column puts 16 dp between the toolbar row and the table.
    Column(
        modifier = Modifier.fillMaxSize().rdPagePadding(),
        verticalArrangement = Arrangement.spacedBy(space = 16.dp),
    ) {
        // ── Toolbarleiste: Titel + Untertitel links,
        //    sekundär E-Rechnung öffnen, primär Rechnung anlegen.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Title and subtitle stack on the left. SpaceBetween pushes the button row to the
            // right edge, and Bottom alignment lines up the buttons with the subtitle's lower
            // edge.
            Column {
                BasicText(PurchasesStrings.listTitle, style = typography.pageTitle.copy(color = colors.ink))
                BasicText(PurchasesStrings.listSubtitle, style = typography.small.copy(color = colors.muted))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // openEInvoiceFile is given a callback that receives an id and a number. The
                // screen navigates only when the view model calls that callback, and then opens
                // the detail for the invoice it reports.
                SecondaryButton(
                    label = PurchasesStrings.secondaryOpenEinvoice,
                    onClick = { viewModel.openEInvoiceFile { id, number ->
                    navigator.push(Route.IncomingInvoiceDetail(id, number)) } },
                    icon = "code",
                )
                // The label on the button comes from RdTheme.platform.shortcuts.new, while the key
                // handling itself is registered separately through RegisterShortcuts above.
                PrimaryButton(
                    label = PurchasesStrings.primaryCreate,
                    onClick = { navigator.push(Route.IncomingInvoiceDetail(null)) },
                    icon = "add",
                    shortcut = RdTheme.platform.shortcuts.new,
                )
            }
        }

        // Only columns that have a sortValue can be sorted, so Format, Account and Status cannot.
        // Supplier names are lowercased so that case does not change their order. Dates that
        // rdSortDate cannot read fall back to an empty string, which sorts before any real date.
        // An unreadable gross amount falls back to 0.0, so it ranks alongside a zero amount. Only
        // the date, due, account and format columns carry a priority. rowKey uses row.id, which
        // keeps each row's identity when the rows are re-sorted or more are loaded.
        DataTable(
            columns = listOf(
                RdColumn(
                    header = PurchasesStrings.colSupplier,
                    width = RdColumnWidth.Weighted(),
                    sortValue = { row: IncomingInvoiceRow -> row.supplierName.lowercase() },
                    minWidth = 160.dp,
                    cell = { row: IncomingInvoiceRow -> RdCellText(text = row.supplierName) },
                ),
                RdColumn(
                    header = PurchasesStrings.colNumber,
                    width = RdColumnWidth.Fixed(130.dp),
                    sortValue = { row: IncomingInvoiceRow -> row.invoiceNumber },
                    cell = { row: IncomingInvoiceRow -> RdCellText(text = row.invoiceNumber) },
                ),
                RdColumn(
                    header = PurchasesStrings.colDate,
                    width = RdColumnWidth.Fixed(100.dp),
                    sortValue = { row: IncomingInvoiceRow -> rdSortDate(row.invoiceDate) ?: "" },
                    priority = 1,
                    cell = { row: IncomingInvoiceRow -> RdCellText(text = row.invoiceDate, color = colors.muted) },
                ),
                RdColumn(
                    header = PurchasesStrings.colDue,
                    width = RdColumnWidth.Fixed(100.dp),
                    sortValue = { row: IncomingInvoiceRow -> rdSortDate(row.dueDate) ?: "" },
                    priority = 2,
                    cell = { row: IncomingInvoiceRow -> RdCellText(text = row.dueDate, color = colors.muted) },
                ),
                RdColumn(
                    header = PurchasesStrings.colFormat,
                    width = RdColumnWidth.Fixed(100.dp),
                    priority = 4,
                    cell = { row: IncomingInvoiceRow ->
                        StatusBadge(
                            status = invoiceFormatVisual(row.format),
                            label = row.format,
                        )
                    },
                ),
                RdColumn(
                    header = PurchasesStrings.colAccount,
                    width = RdColumnWidth.Fixed(190.dp),
                    priority = 3,
                    cell = { row: IncomingInvoiceRow -> RdCellText(text = row.account, color = colors.muted) },
                ),
                RdColumn(
                    header = PurchasesStrings.colGross,
                    width = RdColumnWidth.Fixed(110.dp),
                    align = TextAlign.End,
                    sortValue = { row: IncomingInvoiceRow -> rdSortNumber(row.gross) ?: 0.0 },
                    cell = { row: IncomingInvoiceRow -> RdCellText(text = row.gross) },
                ),
                RdColumn(
                    header = PurchasesStrings.colStatus,
                    width = RdColumnWidth.Fixed(130.dp),
                    cell = { row: IncomingInvoiceRow ->
                        StatusBadge(
                            status = row.statusTone,
                            label = row.statusLabel,
                        )
                    },
                ),
            ),
            rows = state.rows,
            modifier = Modifier.fillMaxWidth(),
            rowKey = { row -> row.id },
            onRowClick = { row -> navigator.push(Route.IncomingInvoiceDetail(row.id, row.invoiceNumber)) },
            footer = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // totalCount is a separate state field rather than state.rows.size. The count
                    // shows whatever the view model reports, whether or not all rows have been
                    // loaded.
                    BasicText(
                        "${state.totalCount} Rechnungen",
                        style = typography.small.copy(color = colors.muted),
                    )
                    // The label and the total are joined with a single space. openPayablesTotal is
                    // inserted as it is, so any number or currency formatting must already be done
                    // in the view model.
                    BasicText(
                        "${PurchasesStrings.footerOpenPayables} ${state.openPayablesTotal}",
                        style = typography.small.copy(
                            color = colors.ink,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            },
            listId = "incoming-invoices",
            emptyState = {
                ListEmptyState(
                    noun = "Eingangsrechnungen",
                    ctaLabel = PurchasesStrings.primaryCreate,
                    onCta = { navigator.push(Route.IncomingInvoiceDetail(null)) },
                    icon = "inbox",
                )
            },
            onLoadMore = viewModel::loadMore,
        )
    }
}

/** Badge tone of the format column: structured e-invoices blue, PDF and scans gray. */
private fun invoiceFormatVisual(format: String): RdTone =
    if (format == "XRechnung" || format == "ZUGFeRD") RdTone.Blue else RdTone.Gray
