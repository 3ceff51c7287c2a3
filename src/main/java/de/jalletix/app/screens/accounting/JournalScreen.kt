/*
 * Builds the accounting journal screen: a search field with an action bar, a collapsible filter
 * panel, a bulk action bar for selected rows and a sortable, selectable table of journal rows.
 * JournalScreen obtains the navigator and JournalViewModel, collects the view model's state and
 * passes that one JournalUiState snapshot down to JournalBody and its children. No composable here
 * writes into the state directly: filter edits, sorting, selection and search text go back through
 * view model calls such as updateFilter, toggleSort, toggleSelect and setSearchText, and the next
 * state emission recomposes the tree. Opening the booking editor or the export dialog goes through
 * the Navigator by pushing routes.
 */
package de.jalletix.app.screens.accounting

import de.jalletix.ui.components.StatusBadge
import de.jalletix.data.Tax_code
import de.jalletix.data.Account
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.ToastNotice
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import androidx.compose.runtime.State
import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.theme.RdColors
import de.jalletix.domain.accounting.PartnerType
import de.jalletix.ui.components.RdDateField
import de.jalletix.ui.components.RdDropdown
import androidx.compose.runtime.remember
import de.jalletix.data.Customer
import de.jalletix.data.Supplier
import de.jalletix.ui.components.RdMoneyField
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.ui.input.pointer.pointerInput
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.theme.RdTypography
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.RdAction
import de.jalletix.ui.components.RdActionBar
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.RdSort
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.clip
import de.jalletix.ui.components.Card

// Gets the navigator and view model, shows the toast notice and hands the screen state to the journal body.
@Composable
public fun JournalScreen(modifier: Modifier = Modifier) {
    // The navigator comes from Koin injection and the view model from koinViewModel, so both come
    // from the dependency graph rather than from parameters; JournalBody takes them explicitly so
    // it can be driven without Koin.
    val navigator = koinInject<Navigator>()
    val viewModel = koinViewModel<JournalViewModel>()
    // The `by` delegate reads the collected State, so every new JournalUiState from the view model
    // recomposes this function and everything below it.
    val state by viewModel.state.collectAsState()
    // The toast text is taken from the state, and dismissal is reported back through dismissToast;
    // the two bulk-action toast strings are passed as the successes list.
    ToastNotice(
        message = state.toast,
        onShown = viewModel::dismissToast,
        successes = listOf(accountingStrings.bulkExportedToast, accountingStrings.bulkReviewedToast),
    )
    JournalBody(state = state, viewModel = viewModel, navigator = navigator, modifier = modifier)
}

// Toolbar with the actions applied to the selected journal entries.
@Composable
private fun BulkActionBar(state: JournalUiState, viewModel: JournalViewModel) {
    // Colors and typography are read once from the theme and reused by the label and the buttons
    // below.
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.accentTint, RdTheme.shapes.control)
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count comes from the size of the selection set, so three selected rows read as "3"
        // followed by the localized suffix.
        BasicText(
            "${state.selected.size} ${accountingStrings.bulkSelectedSuffix}",
            style = typography.small.copy(color = colors.accentDeep, fontWeight = FontWeight.Medium),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both review buttons call the same view model method and differ only in the flag:
            // true here, false in the next button; each acts on the current selection.
            SecondaryButton(
                accountingStrings.bulkMarkReviewed,
                onClick = { viewModel.setReviewedForSelection(true) },
                size = RdButtonSize.Small,
            )
            SecondaryButton(
                accountingStrings.bulkMarkUnreviewed,
                onClick = { viewModel.setReviewedForSelection(false) },
                size = RdButtonSize.Small,
            )
            // The export first asks for a target file with a suggested name; only a non-null
            // result is handed to exportSelectedCsv, so a null result from the dialog exports
            // nothing.
            SecondaryButton(
                accountingStrings.bulkExportCsv,
                icon = "download",
                size = RdButtonSize.Small,
                onClick = {
                    saveFileDialog(accountingStrings.bulkExportCsv, "journal-export.csv")?.let {
                        viewModel.exportSelectedCsv(it)
                    }
                },
            )
            // Clearing the selection empties state.selected, and JournalBody then stops showing
            // this bar because it is drawn only while the selection is non-empty.
            SecondaryButton("×", size = RdButtonSize.Small, onClick = viewModel::clearSelection)
        }
    }
}

private fun journalUiState(state: State<JournalUiState>) = state.value

// Cell contents of the journal table, one per column.
@Composable private fun dateCell(colors: RdColors, r: JournalRow) =
    RdCellText(r.date, color = colors.muted)

/**
 * The debit and credit account cells use the text2 color, while the date and tax label cells use
 * the muted color.
 */
@Composable private fun debitAccountCell(colors: RdColors, r: JournalRow) =
    RdCellText(r.debitAccount, color = colors.text2)

@Composable private fun creditAccountCell(colors: RdColors, r: JournalRow) =
    RdCellText(r.creditAccount, color = colors.text2)

@Composable private fun taxLabelCell(colors: RdColors, r: JournalRow) =
    RdCellText(r.taxLabel, color = colors.muted)

private fun rowKey(row: JournalRow): Any = row.id
private fun onRowClick(navigator: Navigator, row: JournalRow) =
    navigator.push(Route.BookingEditor(row.id))

private fun onSortClick(viewModel: JournalViewModel, columns: List<RdColumn<JournalRow>>, index: Int) =
    viewModel.toggleSort(columns[index].header)

private fun onRowSelect(viewModel: JournalViewModel, row: JournalRow) =
    viewModel.toggleSelect(row)

@Composable
private fun FromDateField(state: JournalUiState, viewModel: JournalViewModel) {
    // The date field shows filter.fromDate and writes back only that field through updateFilter,
    // so every other filter value in the copy is left as it was.
    RdDateField(
        state.filter.fromDate,
        { v -> viewModel.updateFilter { it.copy(fromDate = v) } },
    )
}

@Composable
private fun ToDateField(state: JournalUiState, viewModel: JournalViewModel) {
    // Mirrors the from-date field but edits filter.toDate.
    RdDateField(
        state.filter.toDate,
        { v -> viewModel.updateFilter { it.copy(toDate = v) } },
    )
}

@Composable
private fun AccountDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // The selected entry is looked up by id among the loaded accounts; if filter.accountId is null
    // or matches no loaded account the result is null, which the dropdown shows as the leading
    // "any account" entry.
    val selected = state.accounts.firstOrNull { it.id == state.filter.accountId }
    RdDropdown(
        selected = selected,
        // The leading null entry means "any account".
        options = listOf(null) + state.accounts,
        onSelect = { account: Account? -> viewModel.updateFilter { it.copy(accountId = account?.id) } },
        label = { account ->
            if (account != null) {
                "${account.number} ${account.custom_label ?: account.name}"
            } else {
                // The null option gets the localized "any" text; real accounts show their number
                // followed by the custom label, or the name when custom_label is null.
                accountingStrings.filterAccountAny
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun TaxCodeDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // Same id lookup as the account dropdown; an unknown or null taxCodeId shows as the "any tax
    // code" entry, and choosing that entry stores a null taxCodeId.
    val selected = state.taxCodes.firstOrNull { it.id == state.filter.taxCodeId }
    RdDropdown(
        selected = selected,
        // The leading null entry means "any tax code".
        options = listOf(null) + state.taxCodes,
        onSelect = { taxCode: Tax_code? -> viewModel.updateFilter { it.copy(taxCodeId = taxCode?.id) } },
        label = { it?.name ?: accountingStrings.filterTaxCodeAny },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PartnerDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    val selected = state.filter.partnerType
    // Options are a fixed list of null plus both partner types. The label `when` is an expression
    // with no else branch, so it must cover every PartnerType value and null; a new enum value
    // would not compile here until it gets a label.
    RdDropdown(
        selected = selected,
        options = listOf(null, PartnerType.CUSTOMER, PartnerType.SUPPLIER),
        // Changing the partner type also clears the selected partner.
        onSelect = { partner: PartnerType? -> viewModel.updateFilter { it.copy(partnerType = partner, partnerId = null) } },
        label = { type ->
            when (type) {
                null -> accountingStrings.filterPartnerAny
                PartnerType.CUSTOMER -> accountingStrings.filterPartnerCustomer
                PartnerType.SUPPLIER -> accountingStrings.filterPartnerSupplier
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

// Filter panel controls of the accounting journal screen: its dropdown and amount fields
// and the callbacks that update the journal filter.

@Composable
private fun CustomerFilterDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // Shown only while partnerType is CUSTOMER; partnerId is looked up among customers only, and
    // the onSelect lambda is remembered per view model so the same instance is passed on each
    // recomposition.
    RdDropdown(
        selected = state.customers.find { it.id == state.filter.partnerId },
        options = listOf<Customer?>(null) + state.customers,
        onSelect = remember(viewModel) {
            { c: Customer? -> viewModel.updateFilter { it.copy(partnerId = c?.id) } }
        },
        label = { c: Customer? -> c?.let { customerDisplayName(it) } ?: accountingStrings.filterPartnerAny },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SupplierFilterDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // Same pattern as the customer dropdown over the supplier list; suppliers are labelled by
    // name, while customers use customerDisplayName.
    RdDropdown(
        selected = state.suppliers.find { it.id == state.filter.partnerId },
        options = listOf<Supplier?>(null) + state.suppliers,
        onSelect = remember(viewModel) {
            { s: Supplier? -> viewModel.updateFilter { it.copy(partnerId = s?.id) } }
        },
        label = { s: Supplier? -> s?.name ?: accountingStrings.filterPartnerAny },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AmountMinFilterField(state: JournalUiState, viewModel: JournalViewModel) {
    // Amount bounds are kept as the raw strings typed into the money field; this code does no
    // parsing, and an edit replaces only amountMin in the filter copy.
    RdMoneyField(
        value = state.filter.amountMin,
        onValueChange = remember(viewModel) {
            { v: String -> viewModel.updateFilter { it.copy(amountMin = v) } }
        },
    )
}

@Composable
private fun AmountMaxFilterField(state: JournalUiState, viewModel: JournalViewModel) {
    // Same as the minimum field, writing amountMax.
    RdMoneyField(
        value = state.filter.amountMax,
        onValueChange = remember(viewModel) {
            { v: String -> viewModel.updateFilter { it.copy(amountMax = v) } }
        },
    )
}

@Composable
private fun StatusFilterDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // Status is filtered by the plain strings DRAFT, FINAL and REVERSED, with null meaning no
    // status filter; the label maps each string to its localized text, and any other value,
    // including null, falls to the "all" label.
    RdDropdown(
        selected = state.filter.status,
        options = listOf<String?>(null, "DRAFT", "FINAL", "REVERSED"),
        onSelect = remember(viewModel) { { v: String? -> viewModel.updateFilter { it.copy(status = v) } } },
        label = { s: String? -> when (s) { "DRAFT" -> accountingStrings.statusDraft; "FINAL" -> accountingStrings.statusFinal; "REVERSED" -> accountingStrings.statusReversed; else -> accountingStrings.filterStatusAll } },
        modifier = Modifier.fillMaxWidth(),
    )
}

// Content of the filter card: date, account, tax code, partner, amount, status and unreviewed filters.
@Composable
private fun ColumnScope.filterPanelContent(
    state: JournalUiState,
    viewModel: JournalViewModel,
    typography: RdTypography,
    colors: RdColors,
) {
    // Lays the filters out in two rows spaced 10dp apart; the first row aligns its fields at the
    // top, the second at the bottom so the checkbox lines up with the field baselines.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Row 1 – date range, account, tax code.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LabeledField(
                label = accountingStrings.filterFrom,
                modifier = Modifier.width(120.dp),
            ) { FromDateField(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterTo,
                modifier = Modifier.width(120.dp),
            ) { ToDateField(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterAccount,
                modifier = Modifier.width(220.dp),
            ) { AccountDropdown(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterTaxCode,
                modifier = Modifier.width(200.dp),
            ) { TaxCodeDropdown(state, viewModel) }
        }

        // Row 2 – partner, amounts, status, review toggle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            LabeledField(
                label = accountingStrings.filterPartnerType,
                modifier = Modifier.width(160.dp),
            ) { PartnerDropdown(state, viewModel) }
            // The partner picker appears only once a partner type is chosen, and the type selects
            // customer or supplier options; with a null type nothing is drawn and the row
            // continues with the amount fields.
            when (state.filter.partnerType) {
                PartnerType.CUSTOMER ->
                    LabeledField(label = accountingStrings.filterPartner, modifier = Modifier.width(220.dp)) {
                        CustomerFilterDropdown(state, viewModel)
                    }
                PartnerType.SUPPLIER ->
                    LabeledField(label = accountingStrings.filterPartner, modifier = Modifier.width(220.dp)) {
                        SupplierFilterDropdown(state, viewModel)
                    }
                else -> {}
            }
            LabeledField(
                label = accountingStrings.filterAmountMin,
                modifier = Modifier.width(120.dp),
            ) { AmountMinFilterField(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterAmountMax,
                modifier = Modifier.width(120.dp),
            ) { AmountMaxFilterField(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterStatus,
                modifier = Modifier.width(160.dp),
            ) { StatusFilterDropdown(state, viewModel) }
            // The handler is built once per view model instance and attached to the checkbox row
            // with pointerInput, so recomposition does not create a new handler.
            val checkboxInteractionHandler = remember(viewModel) { filterTapHandler(viewModel) }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.pointerInput(Unit, checkboxInteractionHandler),
            ) {
                // The checkbox is bound to filter.onlyUnreviewed and writes only that flag back
                // through updateFilter.
                RdCheckbox(
                    checked = state.filter.onlyUnreviewed,
                    onCheckedChange = remember(viewModel) { { value: Boolean -> viewModel.updateFilter { f -> f.copy(onlyUnreviewed = value) } } },
                )
                BasicText(
                    accountingStrings.filterOnlyUnreviewed,
                    style = typography.small.copy(color = colors.text2),
                )
            }
        }
    }
}

@Composable
fun JournalBody(
    state: JournalUiState,
    viewModel: JournalViewModel,
    navigator: Navigator,
    modifier: Modifier = Modifier,
) {
    // Theme colors and typography are captured once and passed to the cell helpers, the summary
    // footer and the filter panel.
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The focus requester is remembered so the same instance is attached to the search field and
    // triggered by the filter shortcut; a new instance on each recomposition would lose that link.
    val filterFocus = remember { FocusRequester() }

    // Globale Tastaturkürzel: Neu und Suche.
    RegisterShortcuts(
        onNew = { navigator.push(Route.BookingEditor(id = null)) },
        onFilter = { filterFocus.requestFocus() },
    )

    // The page stacks toolbar, optional filter panel, optional bulk bar and table with 12dp
    // spacing, in that order.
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
            Row(
                modifier = Modifier.width(260.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The search field is bound to state.searchText and sends every change to
                // setSearchText; it carries filterFocus, so the filter shortcut puts the cursor
                // here.
                RdSearchField(
                    value = state.searchText,
                    onValueChange = viewModel::setSearchText,
                    placeholder = accountingStrings.searchPlaceholder,
                    modifier = Modifier.fillMaxWidth(),
                    focusRequester = filterFocus,
                )
            }

            // listOfNotNull drops the reset action while the filter is inactive, so it appears
            // only once state.filter.isActive is true; weight(1f) lets the action bar take the
            // width left next to the fixed 260dp search row.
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
                        onClick = { navigator.push(Route.BookingEditor(id = null)) },
                    ),
                    RdAction(
                        label = RdTheme.strings.datevExportDialogTitle,
                        icon = "ios_share",
                        onClick = { navigator.push(Route.DatevExportDialog) },
                    ),
                ),
                modifier = Modifier.weight(1f).padding(start = 16.dp),
            )
        }

        // --- Filter-Panel (aufklappbar) ---------------------------------
        if (state.filterPanelOpen) {
            // The panel is drawn only while filterPanelOpen is set; toggleFilterPanel in the
            // action bar flips it.
            FilterPanel(state, viewModel)
        }

        // --- Bulk-Aktionsleiste (sichtbar wenn Auswahl vorhanden) -------
        if (state.selected.isNotEmpty()) {
            // The bulk bar needs at least one selected row, so it appears with the first selection
            // and disappears when the set is emptied.
            BulkActionBar(state, viewModel)
        }

        // --- Tabelle ----------------------------------------------------
        val columns = listOf<RdColumn<JournalRow>>(
            RdColumn(
                header = accountingStrings.colDate,
                width = RdColumnWidth.Fixed(90.dp),
                sortable = true,
                cell = { row -> dateCell(colors, row) },
            ),
            RdColumn(
                header = accountingStrings.colDocument,
                width = RdColumnWidth.Fixed(110.dp),
                sortable = true,
                priority = 2,
                cell = { row -> RdCellText(row.document, mono = true) },
            ),
            RdColumn(
                header = accountingStrings.colText,
                width = RdColumnWidth.Weighted(),
                sortable = true,
                minWidth = 140.dp,
                cell = { row -> RdCellText(row.text) },
            ),
            RdColumn(
                header = accountingStrings.colDebit,
                width = RdColumnWidth.Fixed(130.dp),
                cell = { row -> debitAccountCell(colors, row) },
            ),
            RdColumn(
                header = accountingStrings.colCredit,
                width = RdColumnWidth.Fixed(130.dp),
                cell = { row -> creditAccountCell(colors, row) },
            ),
            RdColumn(
                header = accountingStrings.colTax,
                width = RdColumnWidth.Fixed(80.dp),
                priority = 3,
                cell = { row -> taxLabelCell(colors, row) },
            ),
            RdColumn(
                header = accountingStrings.colAmount,
                width = RdColumnWidth.Fixed(110.dp),
                align = TextAlign.End,
                sortable = true,
                cell = { row -> RdCellText(row.amountLabel, align = TextAlign.End) },
            ),
            RdColumn(
                header = accountingStrings.colStatus,
                width = RdColumnWidth.Fixed(140.dp),
                cell = { row -> StatusBadge(row.statusTone, row.statusLabel) },
            ),
        )

        // Ohne gewählte Spalte wird absteigend nach Datum sortiert.
        val sort = columns.indexOfFirst { it.header == (state.sortHeader ?: accountingStrings.colDate) }
            .takeIf { it >= 0 }
            ?.let { col -> RdSort(columnIndex = col, ascending = if (state.sortHeader == null) false else state.sortAscending) }

        // Sort is matched by header text: with no sortHeader the date column is used in descending
        // order, otherwise the matching column index with sortAscending; a header that matches no
        // column gives index -1, which takeIf turns into no sort. Only date, document, text and
        // amount are sortable, and onSortChange uses getOrNull so an index outside the list is
        // ignored. Rows with a blank id are keyed by their hashCode instead.
        DataTable(
            columns = columns,
            rows = state.rows,
            modifier = Modifier.fillMaxWidth(),
            rowKey = { row -> if (row.id.isBlank()) row.hashCode() else row.id },
            onRowClick = { row ->
                if (row.id.isNotBlank()) {
                    // Only rows with a non-blank id open the booking editor; clicks on rows with a
                    // blank id do nothing.
                    navigator.push(Route.BookingEditor(id = row.id))
                }
            },
            sort = sort,
            onSortChange = { col ->
                columns.getOrNull(col)?.let { viewModel.toggleSort(it.header) }
            },
            selectable = true,
            selection = state.selected,
            onToggleSelect = { row -> viewModel.toggleSelect(row) },
            footer = { JournalSummaryRow(state, typography, colors, viewModel) },
            listId = "journal",
            emptyState = { JournalEmptyState(state, navigator) },
        )
    }
}

@Composable
private fun LabeledField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Short names for the theme colors and typography used by the caption below.
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Puts a caption in the muted color above the given control with a 4dp gap; the caller's
    // modifier sets the width of the whole column, which the control fills.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BasicText(label, style = t.caption.copy(color = c.muted))
        content()
    }
}

@Composable
private fun FilterPanel(state: JournalUiState, viewModel: JournalViewModel) {
    // Wraps the filter controls in a full-width card with 14dp padding; the card's column scope is
    // the receiver that filterPanelContent needs.
    Card(Modifier.fillMaxWidth(), padding = 14.dp) {
        filterPanelContent(state, viewModel, RdTheme.typography, RdTheme.colors)
    }
}
