/*
 * Renders the bank transactions tab, a filterable table of bookings that loads more pages as the
 * user scrolls. TransactionsTab gets the view model from Koin, marks the page as entered once,
 * collects its state and restores the saved status filter, then hands everything to
 * TransactionsBody. The body draws status chips and filter fields that call the view model's
 * setters, a header row and a lazy list of rows. Scrolling near the end calls loadMore, and
 * clicking a row focuses that transaction in the view model before the route switches to the
 * reconciliation tab. TableHeader and TxTableRow share the same column widths and weights, and
 * both show the account column only when state.showAccountColumn is true.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.format.GermanFormat
import de.jalletix.data.Bank_transaction
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.FilterChip
import de.jalletix.ui.components.PersistListState
import de.jalletix.ui.components.RdDateField
import de.jalletix.ui.components.RdMoneyField
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums
import org.koin.compose.viewmodel.koinViewModel

// Column widths for the table view.
private val DateWidth = 84.dp
/**
 * Like DateWidth, these fixed widths are used by both TableHeader and TxTableRow, which keeps
 * header cells and row cells aligned. The two weighted text columns share whatever width is left.
 */
private val AmountWidth = 120.dp
private val StatusWidth = 104.dp
private val AccountWidth = 140.dp

/**
 * The “Umsätze” tab: a filterable transaction table (status, text, date range and amount
 * min/max). A registered shortcut focuses the filter search field.
 */
@Composable
fun TransactionsTab(navigator: Navigator) {
    // koinViewModel returns the instance scoped to the current ViewModelStoreOwner, so recomposing
    // this tab reuses the same view model and its state.
    val vm: TransactionsViewModel = koinViewModel()
    // Mark the page as entered once; done here at the stable entry so filter re-composes
    // never replay it.
    remember { vm.enter() }
    // Each new value emitted by vm.state recomposes this tab and everything below it with the new
    // snapshot.
    val state by vm.state.collectAsState()
    // Restore this tab's last status filter from the per-list store on (re-)entry; the
    // persistence needs the finite set of statuses.
    PersistListState(
        "bank-transactions",
        state.status,
        listOf(null, "UNMATCHED", "PARTIALLY_MATCHED", "MATCHED", "IGNORED"),
        "status",
        { it ?: "all" },
        vm::setStatus,
    )
    // The body gets the state snapshot and the view model separately: it reads only from state and
    // sends every edit back through the view model.
    TransactionsBody(state, vm, navigator)
}

/**
 * Holds no filter state of its own. Apart from the focus requester and the list scroll state,
 * everything shown comes from state, and every input calls a viewModel setter.
 */
@Composable
fun TransactionsBody(state: TransactionsUiState, viewModel: TransactionsViewModel, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The filter search field, focused via a registered shortcut.
    val filterFocus = androidx.compose.runtime.remember { FocusRequester() }
    // The shortcut callback and the search field in the filter row share filterFocus. Remembering
    // it keeps the same requester across recompositions, so the shortcut keeps reaching the field.
    RegisterShortcuts(onFilter = { filterFocus.requestFocus() })
    androidx.compose.foundation.layout.Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.surface, RoundedCornerShape(12.dp))
                .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(12.dp)),
    ) {
        // Status chips + filter row.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Status chips.
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // A chip is selected when state.status equals its value, and null means no status
                // filter. These five values match the list given to PersistListState, so a new
                // status must be added in both places.
                FilterChip("Alle", state.status == null, onClick = { viewModel.setStatus(null) })
                FilterChip("Offen", state.status == "UNMATCHED", onClick = { viewModel.setStatus("UNMATCHED") })
                FilterChip("Teilweise", state.status == "PARTIALLY_MATCHED", onClick = { viewModel.setStatus("PARTIALLY_MATCHED") })
                FilterChip("Zugeordnet", state.status == "MATCHED", onClick = { viewModel.setStatus("MATCHED") })
                FilterChip("Ignoriert", state.status == "IGNORED", onClick = { viewModel.setStatus("IGNORED") })
            }
            // Filter controls: search + date range + amount min/max.
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // The search text is held in state and written back on every change. The shared
                // focus requester is what lets the filter shortcut jump here.
                RdSearchField(state.text, viewModel::setText, Modifier.width(280.dp), "Name, Verwendungszweck oder IBAN", focusRequester = filterFocus)
                // The date fields take the current state.from and state.to values as they are.
                // Whether a date is valid is decided in state, which sets fromInvalid and
                // toInvalid.
                LabeledInline("Von") { RdDateField(state.from, viewModel::setFrom, Modifier.width(140.dp)) }
                LabeledInline("Bis") { RdDateField(state.to, viewModel::setTo, Modifier.width(140.dp)) }
                LabeledInline("Betrag ab") { RdMoneyField(state.min, viewModel::setMin, Modifier.width(120.dp)) }
                LabeledInline("Betrag bis") { RdMoneyField(state.max, viewModel::setMax, Modifier.width(120.dp)) }
                // The reset button appears only while state.filtered is true, so an unfiltered
                // view shows no button.
                if (state.filtered) SecondaryButton("Filter zurücksetzen", viewModel::resetFilters)
            }
            // A single hint covers both date fields and is shown while either one is flagged
            // invalid.
            if (state.fromInvalid || state.toInvalid) {
                BasicText("Datum bitte als TT.MM.JJJJ eingeben.", style = typography.caption.copy(color = colors.toneRedFg))
            }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))

        // The header receives the same flag that TxTableRow reads, so a column is added or removed
        // in the header and the rows together.
        TableHeader(state.showAccountColumn)

        // An empty result shows the empty state in place of the list, the footer and the load-more
        // watcher. This happens both when nothing is imported and when the filters exclude every
        // row.
        if (state.rows.isEmpty()) {
            EmptyState(
                "Keine Umsätze gefunden",
                body = "Passen Sie die Filter an oder importieren Sie einen Kontoauszug.",
                icon = "account_balance",
            ) {}
        } else {
            // The scroll state is remembered only inside this branch. If the rows become empty and
            // later reappear, the list starts again at the top.
            val listState = androidx.compose.foundation.lazy.rememberLazyListState()
            // Watch the last visible row to page in more transactions near the end of the list.
            androidx.compose.runtime.LaunchedEffect(state.rows.size, state.next) {
                // snapshotFlow emits only when the last visible index changes, and falls back to 0
                // when nothing is laid out. For example, with 50 rows the threshold is 40, so once
                // row 40 or later is visible and a next cursor exists, loadMore is called. The
                // effect is keyed on rows.size and next, so it restarts with the current state
                // after each page. The loading flag is read from the state captured when the
                // effect started.
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                    .collect { last ->
                        if (last >= state.rows.size - 10 && state.next != null && !state.loading) viewModel.loadMore()
                    }
            }
            // weight(1f) lets the list take all the height left between the header and the footer
            // rule, so it scrolls on its own.
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
            ) {
                // Keying items by id keeps each row's identity stable while new pages are added or
                // filters change.
                items(state.rows, key = { it.id }) { tx ->
                    TxTableRow(tx, state) {
                        // The row opens in the worklist: the focus is handed over, then the tab switches.
                        viewModel.focus(tx.id)
                        // The focus is set before the route is replaced, so the reconciliation tab
                        // can find the focused transaction when it opens.
                        navigator.replace(Route.Banking(BankingTab.Reconciliation))
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))
            // The footer compares the rows loaded so far with state.total, so a partly paged list
            // reads as such.
            BasicText(
                BankingStrings.txCount(state.rows.size, state.total),
                Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
                style = typography.caption.copy(color = colors.muted),
            )
        }
    }
}

/**
 * Label + control pair for the filter row — a small muted label left of its input, so the
 * date range and amount bounds read as named fields rather than bare, ambiguous inputs.
 */
@Composable
private fun LabeledInline(label: String, content: @Composable () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, style = typography.caption.copy(color = colors.muted))
        // The label and its control sit on one row, vertically centred and 6.dp apart, so a label
        // stays next to its field when the filter row wraps.
        content()
    }
}

/** A cell, fixed-width when [width] is set, that centres its content vertically at the start. */
@Composable
private fun Cell(
    width: Dp?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Without a width, the cell uses only the caller's modifier, which for the text columns
    // carries the weight that sizes them.
    val m = if (width != null) modifier.width(width) else modifier
    Box(m, contentAlignment = Alignment.CenterStart) { content() }
}

/**
 * Must mirror TxTableRow cell by cell, with the same order, widths, weights, 12.dp spacing and
 * 16.dp horizontal padding. Otherwise the headings drift away from their columns.
 */
@Composable
private fun TableHeader(showAccount: Boolean) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val hdr = typography.tableHeader.copy(color = colors.muted)
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth().background(colors.subtle).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cell(width = DateWidth) {
            BasicText("Datum", style = hdr)
        }
        Cell(width = null, modifier = Modifier.weight(1.1f)) {
            BasicText("Auftraggeber / Empfänger", style = hdr)
        }
        Cell(width = null, modifier = Modifier.weight(1.6f)) {
            BasicText("Verwendungszweck", style = hdr)
        }
        if (showAccount) {
            Cell(width = AccountWidth) {
                BasicText("Konto", style = hdr)
            }
        }
        Cell(width = AmountWidth) {
            // The amount heading fills its cell and aligns to the end, so it sits above the
            // right-aligned amounts in the rows.
            BasicText("Betrag", Modifier.fillMaxWidth(), style = hdr.copy(textAlign = TextAlign.End))
        }
        Cell(width = StatusWidth) {
            BasicText("Status", style = hdr)
        }
    }
}

/**
 * The whole column, including its bottom rule, is the click target. Its cells follow the order and
 * sizes used in TableHeader.
 */
@Composable
private fun TxTableRow(
    tx: Bank_transaction,
    state: TransactionsUiState,
    onClick: () -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // A positive amount is drawn in the green tone; zero and negative amounts use the normal ink
    // colour.
    val incoming = tx.amount_cents.isPositive
    // statusTone maps the raw status to a display label and a tone, and both are passed on to
    // TonePill.
    val (statusText, tone) = statusTone(tx.status, colors)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .rdClickable(onClick),
    ) {
        androidx.compose.foundation.layout.Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Datum
            Cell(width = DateWidth) {
                BasicText(GermanFormat.date(tx.booking_date), style = typography.body.tabularNums().copy(color = colors.text2))
            }
            // Auftraggeber / Empfänger
            Cell(width = null, modifier = Modifier.weight(1.1f)) {
                // A null or blank counterparty name falls back to "Unbekannt", so the party cell
                // never shows up empty.
                val party = tx.counterparty_name?.takeIf { it.isNotBlank() } ?: "Unbekannt"
                BasicText(party, style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Verwendungszweck
            Cell(width = null, modifier = Modifier.weight(1.6f)) {
                // A missing reference is shown as an empty string, which keeps the column width
                // and the row height the same.
                BasicText(
                    tx.reference ?: "",
                    style = typography.body.copy(color = colors.muted),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Konto (only when the account column is shown)
            if (state.showAccountColumn) {
                Cell(width = AccountWidth) {
                    // An account id with no entry in accountNames leaves the cell empty rather
                    // than failing.
                    val name = state.accountNames[tx.bank_account_id] ?: ""
                    BasicText(name, style = typography.small.copy(color = colors.muted), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // Betrag (right, tabular)
            Cell(width = AmountWidth) {
                // Single line, no ellipsis.
                BasicText(
                    signedMoney(tx.amount_cents),
                    Modifier.fillMaxWidth(),
                    style =
                        typography.body.tabularNums().copy(
                            color = if (incoming) colors.toneGreenFg else colors.ink,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.End,
                        ),
                    maxLines = 1,
                )
            }
            // Status
            Cell(width = StatusWidth) {
                // The pill fills the fixed StatusWidth cell, so longer status labels must fit
                // within that width.
                TonePill(statusText, tone)
            }
        }
        // This rule separates one row from the next; it sits inside the clickable column, so
        // clicking it also opens the row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderRow))
    }
}
