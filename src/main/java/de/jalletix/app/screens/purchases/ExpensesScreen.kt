/*
 * Renders the expenses list page and its quick-entry dialog on top of an ExpensesViewModel, whose
 * state flow is collected into ui and drives the rows, totals, toast and dialog visibility. Filter
 * text is held locally and applied in memory to the loaded rows. While the filter is non-blank,
 * the screen asks the view model to load every page so the filter can see all rows. Row clicks
 * navigate to the expense editor. The dialog edits ui.form only through vm.updateForm copies,
 * until vm.save or vm.closeQuickEntry ends it.
 */
package de.jalletix.app.screens.purchases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ListEmptyState
import de.jalletix.app.screens.ToastNotice
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.domain.purchases.PaymentMethod
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdDateField
import de.jalletix.ui.components.RdMoneyField
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.rdSortDate
import de.jalletix.ui.components.rdSortNumber
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Ausgaben workspace: filter field, quick entry and the filterable table. */
@Composable
fun ExpensesScreen(route: Route.Expenses) {
    val colors = RdTheme.colors
    val type = RdTheme.typography
    val navigator = koinInject<Navigator>()
    val vm = koinViewModel<ExpensesViewModel>()
    // Every read of ui below comes from this snapshot, so the screen recomposes whenever the view
    // model emits a new state.
    val ui by vm.state.collectAsState()
    ToastNotice(ui.toast, vm::dismissToast)
    // Shared between the filter shortcut and the search field, so the keyboard shortcut can move
    // focus into the field.
    val filterFocus = remember { FocusRequester() }
    // Filter text lives only in this composition, not in the view model, so it starts empty each
    // time the screen enters composition (plain remember, not saved state).
    var query by remember { mutableStateOf("") }
    // The new-expense shortcut does the same as the quick-entry button, while the filter shortcut
    // only focuses the search field.
    RegisterShortcuts(
        onNew = { vm.openQuickEntry() },
        onFilter = { filterFocus.requestFocus() },
    )
    // Reload with the current filter text.
    LaunchedEffect(query, ui.hasMore) { if (query.isNotBlank()) vm.loadAll() }

    // Open the quick-entry form when the route asks for it.
    LaunchedEffect(route.openQuickEntry) {
        // Keyed on the route flag, so ordinary recompositions after the user closes the dialog do
        // not open it again.
        if (route.openQuickEntry) vm.openQuickEntry()
    }

    Column(
        modifier = Modifier.fillMaxSize().rdPagePadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header row with the titles on the left and the search field and quick-entry button on
        // the right, bottom-aligned so their lower edges line up.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column {
                BasicText(PurchasesStrings.expensesTitle, style = type.pageTitle.copy(color = colors.ink))
                BasicText(
                    PurchasesStrings.expensesSubtitle,
                    style = type.small.copy(color = colors.muted),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each keystroke replaces query, which both re-keys the visible-row filter and
                // restarts the load-all effect above.
                RdSearchField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = "Ausgaben filtern",
                    shortcut = RdTheme.platform.shortcuts.filter,
                    focusRequester = filterFocus,
                    modifier = Modifier.width(240.dp),
                )
                PrimaryButton(
                    PurchasesStrings.quickEntry,
                    { vm.openQuickEntry() },
                    icon = "add",
                    shortcut = RdTheme.platform.shortcuts.new,
                )
            }
        }

        // Local filter across date, merchant, account, payment method and gross.
        val visibleRows =
            remember(ui.rows, query) {
            // Matching is a case-insensitive substring test on the displayed strings, including
            // the formatted gross, and runs only over rows already loaded into ui.rows. For
            // example, the query " Bank " becomes "bank" and keeps any row whose payment method
            // text contains it.
            val needle = query.trim().lowercase()
            // A blank query returns ui.rows itself, so the table shows exactly what the view model
            // has loaded.
            if (needle.isEmpty()) ui.rows
            else {
                ui.rows.filter { row ->
                    listOf(row.date, row.merchant, row.account, row.paymentMethod, row.gross)
                        .any { it.lowercase().contains(needle) }
                }
            }
        }
        // Rebuilt on each recomposition. Columns given a sortValue supply the key for sorting. The
        // gross column falls back to 0.0 when rdSortNumber yields null, so an unparsable amount
        // sorts as zero, while the date column falls back to an empty string.
        val tableColumns =
            listOf<RdColumn<ExpenseRow>>(
                RdColumn(
                    "Datum",
                    RdColumnWidth.Fixed(100.dp),
                    sortValue = { rdSortDate(it.date) ?: "" },
                ) { row ->
                    RdCellText(row.date, color = colors.muted)
                },
                RdColumn(
                    PurchasesStrings.colMerchant,
                    RdColumnWidth.Weighted(),
                    sortValue = { it.merchant.lowercase() },
                    minWidth = 160.dp,
                ) { row -> RdCellText(row.merchant) },
                RdColumn(
                    PurchasesStrings.colCategory,
                    RdColumnWidth.Fixed(190.dp),
                    priority = 1,
                ) { row -> RdCellText(row.account, color = colors.muted) },
                RdColumn(
                    PurchasesStrings.colPaymentMethod,
                    RdColumnWidth.Fixed(100.dp),
                    priority = 3,
                ) { row -> RdCellText(row.paymentMethod) },
                RdColumn("Beleg", RdColumnWidth.Fixed(70.dp)) { row ->
                    Icon(
                        name = if (row.hasDocument) "attach_file" else "warning",
                        tint = if (row.hasDocument) colors.muted else colors.warnIcon,
                        size = 16.dp,
                    )
                },
                RdColumn(
                    PurchasesStrings.colVat,
                    RdColumnWidth.Fixed(90.dp),
                    align = TextAlign.End,
                    priority = 2,
                ) { row ->
                    RdCellText(row.vat, align = TextAlign.End)
                },
                // Gross is a formatted string; sort by its numeric value.
                RdColumn(
                    PurchasesStrings.colGross,
                    RdColumnWidth.Fixed(110.dp),
                    align = TextAlign.End,
                    sortValue = { rdSortNumber(it.gross) ?: 0.0 },
                ) { row ->
                    RdCellText(row.gross, align = TextAlign.End)
                },
            )
        // Rows are keyed by id, and a click pushes the editor route with the row's id and
        // merchant. The footer shows "42 Ausgaben" with no filter and "3 von 42 Ausgaben" when
        // three loaded rows match, with totalCount taken from the view model rather than the row
        // list. The empty state is told whether a filter is active, and scrolling further requests
        // vm.loadMore.
        DataTable(
            tableColumns,
            visibleRows,
            Modifier.fillMaxWidth(),
            { it.id },
            { row -> navigator.push(Route.ExpenseEditor(row.id, row.merchant)) },
            listId = "expenses",
            footer = {
                BasicText(
                    if (query.isBlank()) "${ui.totalCount} Ausgaben"
                    else "${visibleRows.size} von ${ui.totalCount} Ausgaben",
                    style = type.small.copy(color = colors.muted),
                )
            },
            emptyState = {
                ListEmptyState(
                    "Ausgaben",
                    PurchasesStrings.quickEntry,
                    { vm.openQuickEntry() },
                    query.isNotBlank(),
                    "shopping_bag",
                )
            },
            onLoadMore = vm::loadMore,
        )
    }

    // Dialog visibility comes from view-model state, so closing it goes through
    // vm.closeQuickEntry, not a local flag.
    if (ui.showQuickEntry) {
        QuickExpenseModal(vm, ui)
    }
}

/** Quick-entry modal: capture one expense document without leaving the list. */
@Composable
private fun QuickExpenseModal(vm: ExpensesViewModel, ui: ExpensesUiState) {
    val colors = RdTheme.colors
    val type = RdTheme.typography
    // The form is read from ui on each recomposition. Every field writes back through
    // vm.updateForm with a copy of the current form, so the view model stays the single owner of
    // the draft.
    val form = ui.form
    // Dismissing the modal from outside behaves like the cancel button.
    Modal(onDismiss = { vm.closeQuickEntry() }, width = 460.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText(PurchasesStrings.modalTitle, style = type.cardTitle.copy(color = colors.ink))
            RdDateField(
                value = form.date,
                onValueChange = { v -> vm.updateForm { it.copy(date = v) } },
                label = "Belegdatum",
                required = true,
            )
            RdTextField(form.merchant, { v -> vm.updateForm { it.copy(merchant = v) } }, placeholder = PurchasesStrings.modalMerchant)
            RdTextField(form.description, { v -> vm.updateForm { it.copy(description = v) } }, placeholder = PurchasesStrings.modalDescription)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                RdMoneyField(form.gross, { v -> vm.updateForm { it.copy(gross = v) } }, Modifier.width(160.dp))
                // The VAT rate is picked from three fixed percentages and shown as, for example,
                // "19 %", while the stored value is the plain integer.
                RdDropdown(
                    selected = form.vatRatePercent,
                    options = listOf(19, 7, 0),
                    onSelect = { v -> vm.updateForm { it.copy(vatRatePercent = v) } },
                    label = { "$it %" },
                )
            }
            // Changing the payment method also resets the paying account. BANK takes the first
            // bank account and CASH the first cash account, and either becomes null when that list
            // is empty; every other method clears it.
            RdDropdown(
                selected = form.paymentMethod,
                options = PaymentMethod.entries,
                onSelect = { v ->
                    vm.updateForm {
                        it.copy(
                            paymentMethod = v,
                            paymentAccountId = when (v) {
                                PaymentMethod.BANK -> ui.bankAccounts.firstOrNull()?.id
                                PaymentMethod.CASH -> ui.cashAccounts.firstOrNull()?.id
                                else -> null
                            },
                        )
                    }
                },
                label = {
                    when (it) {
                        PaymentMethod.BANK -> PurchasesStrings.paymentMethodBank
                        PaymentMethod.CASH -> PurchasesStrings.paymentMethodCash
                        PaymentMethod.PRIVATE -> PurchasesStrings.paymentMethodPrivate
                    }
                },
            )
            // The selection is looked up by categoryAccountId. If no account matches, or none is
            // set yet, selected is null and the label shows the category placeholder. A null pick
            // is ignored, so a chosen category can be changed here but not cleared.
            RdDropdown(
                selected = ui.expenseAccounts.find { it.id == form.categoryAccountId },
                options = ui.expenseAccounts,
                onSelect = { account ->
                    if (account != null) vm.updateForm { it.copy(categoryAccountId = account.id) }
                },
                label = { it?.let { account -> "${account.number} ${account.name}" } ?: PurchasesStrings.modalCategory },
            )
            // The outer row pushes the button group to the right edge, and the inner row spaces
            // the three buttons.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(PurchasesStrings.modalCancel, { vm.closeQuickEntry() })
                    // Both save buttons call the same save, differing only in the keepOpenForNext flag.
                    SecondaryButton(PurchasesStrings.modalSaveAndNext, { vm.save(keepOpenForNext = true) })
                    // Saving with keepOpenForNext false is the plain save; what happens to the
                    // dialog afterwards is left to the view model.
                    PrimaryButton(PurchasesStrings.modalSave, { vm.save(keepOpenForNext = false) })
                }
            }
        }
    }
}
