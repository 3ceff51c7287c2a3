/*
 * Renders the catalog items list screen and its units dialog, reading all data from the
 * ItemsViewModel's state flow and sending every user action back either as a view-model call or as
 * a navigator push. The state carries the status filter, the query, the tab counts, the selection,
 * the items, and the units, tax codes and accounts that table cells look up by id. Net prices pass
 * through formatNetPrice, which splits the plain-string amount and regroups the whole part with
 * groupThousands. The units dialog exists only while state.showUnitsDialog is true and closes
 * through closeUnitsDialog.
 */
package de.jalletix.app.screens.catalog

import de.jalletix.domain.catalog.CatalogItemType
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.components.RdTone
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ListEmptyState
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.money.UnitPrice
import de.jalletix.domain.catalog.CatalogItem
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.PersistListState
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdContextMenuItem
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Precision unit codes (km, m, m², m³). */
private val fourDecimalUnitCodes: Set<String> = setOf("KMT", "MTR", "MTK", "MTQ")

/**
 * Items list: page header (CSV import, units, new item), status pill tabs
 * with counts and a filter box, a selection bar, the item table and the
 * units dialog.
 *
 * Shortcuts: new item, and focus the filter.
 */
@Composable
fun ItemsScreen(route: Route.Items) {
    // The navigator and view model come from Koin, so this screen holds no list data of its own;
    // every value shown below is read from state.
    val navigator = koinInject<Navigator>()
    val vm = koinViewModel<ItemsViewModel>()
    // Delegating with by recomposes the screen on each new state emission, so tabs, table and
    // dialog always reflect the latest view-model state together.
    val state by vm.state.collectAsState()
    val colors = RdTheme.colors
    val type = RdTheme.typography
    // remember keeps one FocusRequester across recompositions, so the filter shortcut and the
    // search field below share the same instance.
    val filterFocus = remember { FocusRequester() }

    // onNew pushes ItemEditor without an id, the same route as the New button and the empty-state
    // call to action.
    RegisterShortcuts(
        onNew = { navigator.push(Route.ItemEditor()) },
        onFilter = { filterFocus.requestFocus() },
    )

    // The three header sections and the table are stacked top to bottom here; the table's Box
    // fills whatever height the rows above leave.
    Column(Modifier.fillMaxSize().rdPagePadding()) {
        // Title row: page title + actions.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                BasicText(
                    CatalogStrings.itemsTitle,
                    style = type.pageTitle.copy(color = colors.ink),
                )
                BasicText(
                    CatalogStrings.itemsSubtitle,
                    style = type.body.copy(color = colors.muted),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(
                    CatalogStrings.csvImportWizardTitle,
                    icon = "upload",
                    onClick = { navigator.push(Route.CatalogCsvImportWizard) },
                )
                SecondaryButton(
                    CatalogStrings.unitsDialogTitle,
                    icon = "straighten",
                    onClick = { vm.openUnitsDialog() },
                )
                // The shortcut shown on the button is the platform's new shortcut, which
                // RegisterShortcuts above also binds to the same navigation.
                PrimaryButton(
                    CatalogStrings.newItem,
                    icon = "add",
                    onClick = { navigator.push(Route.ItemEditor()) },
                    shortcut = RdTheme.platform.shortcuts.new,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Toolbar: status tabs with counts + filter box.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tab keys null, true and false stand for all, active and inactive, and selected is
            // matched against state.filter; each count is converted with toInt for display.
            PillTabs(
                tabs = listOf(
                    PillTab(null, CatalogStrings.tabAll, state.tabCounts.all.toInt()),
                    PillTab(true, CatalogStrings.tabActive, state.tabCounts.active.toInt()),
                    PillTab(false, CatalogStrings.tabInactive, state.tabCounts.inactive.toInt()),
                ),
                selected = state.filter,
                onSelect = { vm.setFilter(it) },
            )
            // Passing filterFocus lets the filter shortcut focus this field.
            RdSearchField(
                state.query,
                { vm.setQuery(it) },
                modifier = Modifier.width(260.dp),
                placeholder = CatalogStrings.filterPlaceholder,
                shortcut = RdTheme.platform.shortcuts.filter,
                focusRequester = filterFocus,
            )
        }

        Spacer(Modifier.height(12.dp))

        // Bulk-selection bar, shown while rows are selected.
        if (state.selectedIds.isNotEmpty()) {
            // While any row is selected, this bar shows the selection size, and archiveSelected
            // acts on every selected id at once.
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    CatalogStrings.selectionCount(state.selectedIds.size),
                    style = type.small.copy(color = colors.muted),
                )
                SecondaryButton(
                    CatalogStrings.archiveSelected,
                    icon = "archive",
                    onClick = { vm.archiveSelected() },
                )
            }
        }

        // The encoding stores null as "all" and true or false as their string forms. A restored
        // value goes through setFilter exactly like a tab tap, and the list id matches the one
        // given to DataTable.
        PersistListState(
            listId = "items",
            current = state.filter,
            options = listOf(null, true, false),
            encode = { it?.toString() ?: "all" },
            onRestore = { vm.setFilter(it) },
        )

        // Columns are rebuilt on every recomposition, so cell lambdas read the current state
        // lists. Only SKU, name and net price get a sortValue; a null SKU sorts as an empty
        // string, and the net price sorts by its plain string parsed to BigDecimal.
        val columns = listOf(
            RdColumn<CatalogItem>(
                CatalogStrings.colSku,
                RdColumnWidth.Fixed(100.dp),
                sortValue = { it.sku?.lowercase() ?: "" },
            ) { item ->
                RdCellText(item.sku ?: "—")
            },
            RdColumn<CatalogItem>(
                CatalogStrings.colName,
                RdColumnWidth.Weighted(),
                sortValue = { it.name.lowercase() },
            ) { item ->
                RdCellText(item.name)
            },
            RdColumn<CatalogItem>(CatalogStrings.colType, RdColumnWidth.Fixed(90.dp)) { item ->
                RdCellText(if (item.itemType == CatalogItemType.SERVICE) CatalogStrings.typeService else CatalogStrings.typeProduct)
            },
            RdColumn<CatalogItem>(CatalogStrings.colUnit, RdColumnWidth.Fixed(80.dp)) { item ->
                RdCellText(state.units.firstOrNull { it.id == item.unitId }?.name ?: "—")
            },
            RdColumn<CatalogItem>(
                CatalogStrings.colNet,
                RdColumnWidth.Fixed(110.dp),
                TextAlign.End,
                sortValue = { it.netPrice.toPlainString().toBigDecimal() },
            ) { item ->
                val code = state.units.firstOrNull { it.id == item.unitId }?.code
                // The code is null when no unit matches item.unitId; formatNetPrice then picks two
                // or four decimals from the digits alone.
                RdCellText(formatNetPrice(item.netPrice, code), align = TextAlign.End)
            },
            RdColumn<CatalogItem>(
                CatalogStrings.colVat,
                RdColumnWidth.Fixed(60.dp),
                TextAlign.End,
            ) { item ->
                val rate = state.taxCodes.firstOrNull { it.id == item.vatCodeId }?.rate
                // The rate is rounded with roundedTo(0) and shown without decimals, for example a
                // percent of 19 renders as "19 %"; an unknown tax code shows a dash.
                RdCellText(
                    rate?.let { "${it.percent.roundedTo(0).toLong()} %" } ?: "—",
                    align = TextAlign.End,
                )
            },
            RdColumn<CatalogItem>(CatalogStrings.colRevenueAccount, RdColumnWidth.Fixed(150.dp)) { item ->
                val account = state.accounts.firstOrNull { it.id == item.revenueAccountId }
                // The label joins the account number and name, e.g. "8400 Erlöse"; a missing
                // account shows a dash.
                val label = account?.let { "${it.number} ${it.name}" } ?: "—"
                RdCellText(label, color = RdTheme.colors.muted)
            },
            RdColumn<CatalogItem>(CatalogStrings.colStatus, RdColumnWidth.Fixed(100.dp)) { item ->
                StatusChip(
                    text = if (item.active) CatalogStrings.statusActive else CatalogStrings.statusInactive,
                    tone = if (item.active) RdTone.Green else RdTone.Gray,
                )
            },
        )

        Box(Modifier.fillMaxSize()) {
            // Rows are keyed by item id, and selection state lives entirely in the view model:
            // toggles go through toggleSelect and come back as state.selectedIds.
            DataTable(
                columns = columns,
                rows = state.items,
                modifier = Modifier.fillMaxSize(),
                rowKey = { it.id },
                onRowClick = { navigator.push(Route.ItemEditor(it.id)) },
                selectable = true,
                selection = state.selectedIds,
                onToggleSelect = { vm.toggleSelect(it.id) },
                contextMenuItems = { item: CatalogItem ->
                    listOf(
                        RdContextMenuItem(CatalogStrings.actionOpen) {
                            navigator.push(Route.ItemEditor(item.id))
                        },
                        RdContextMenuItem(CatalogStrings.actionDuplicate) { vm.duplicate(item.id) },
                        if (item.active) {
                            // The third menu entry depends on item.active: active items offer
                            // archive, inactive ones offer restore.
                            RdContextMenuItem(CatalogStrings.actionArchive) { vm.archive(item.id) }
                        } else {
                            RdContextMenuItem(CatalogStrings.actionRestore) { vm.restore(item.id) }
                        },
                    )
                },
                footer = {
                    BasicText(
                        CatalogStrings.itemCount(state.items.size),
                        style = type.small.copy(color = colors.muted),
                    )
                },
                listId = "items",
                // Filtered when a query is set or items exist but the tab hides them all.
                emptyState = {
                    ListEmptyState(
                        noun = "Artikel",
                        ctaLabel = CatalogStrings.newItem,
                        onCta = { navigator.push(Route.ItemEditor()) },
                        filtered = state.query.isNotBlank() || state.tabCounts.all > 0,
                        icon = "inventory_2",
                    )
                },
            )
        }
    }

    // The dialog is placed after the page Column rather than inside it, so it does not take part
    // in the list layout.
    if (state.showUnitsDialog) {
        UnitsDialog(vm)
    }
}

/**
 * Units maintenance dialog: one row per unit with inline rename, and an
 * add-unit footer.
 */
@Composable
private fun UnitsDialog(vm: ItemsViewModel) {
    // The dialog collects the same state flow itself, so unit edits made through vm show here
    // without being passed in.
    val state by vm.state.collectAsState()
    val colors = RdTheme.colors
    val type = RdTheme.typography
    // Dismissing the modal only calls closeUnitsDialog; the view model decides when
    // showUnitsDialog turns false.
    Modal(
        onDismiss = { vm.closeUnitsDialog() },
        width = 440.dp,
    ) {
        Column {
            BasicText(
                CatalogStrings.unitsDialogTitle,
                style = type.editorTitle.copy(color = colors.ink),
            )
            Spacer(Modifier.height(12.dp))
            // Unit rows.
            LazyColumn(Modifier.height(260.dp)) {
                // The row count comes from unitRows. Keys are taken from each row's unit id
                // through UnitsDialogKey, and row content comes from UnitsDialogItemContent; both
                // are given the current unitRows list.
                items(state.unitRows.size, key = UnitsDialogKey({ it.unit.id }, state.unitRows)) { index ->
                    with(UnitsDialogItemContent(state.unitRows, vm, type, colors)) { Content(index) }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Add-unit row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The typed name reaches the view model only through setNewUnitName; the add
                // button below passes no argument.
                RdTextField(
                    state.newUnitName,
                    { vm.setNewUnitName(it) },
                    modifier = Modifier.width(240.dp),
                    placeholder = CatalogStrings.newUnitPlaceholder,
                )
                PrimaryButton(CatalogStrings.actionAdd, onClick = { vm.addUnit() })
            }
        }
    }
}

/**
 * German net-price display: dot thousands separators, comma decimal,
 * space-separated `€` — `24,90 €`. Shows two decimals, or four when the
 * unit is a precision unit or the third or fourth decimal is non-zero.
 */
private fun formatNetPrice(price: UnitPrice, unitCode: String?): String {
    // Working from the plain string avoids number formatting. For example, 1234.5 gives whole
    // "1234" and digits "5000", which become "1.234,50 €".
    val raw = price.toPlainString()
    val dot = raw.indexOf('.')
    // The sign is read from a leading '-' and then stripped from the whole part, so grouping only
    // ever sees digits.
    val negative = raw.startsWith("-")
    val whole = (if (dot < 0) raw else raw.substring(0, dot)).removePrefix("-")
    // The decimals are forced to exactly four characters: "0.5" becomes "5000", and "0.12345"
    // becomes "1234", with the fifth digit dropped and not rounded.
    val fracDigits = (if (dot < 0) "" else raw.substring(dot + 1)).padEnd(4, '0').take(4)
    // Never hide a non-zero third or fourth decimal: 24,9500 → 24,95; 24,9510 keeps 4.
    val precisionUnit = unitCode != null && unitCode in fourDecimalUnitCodes
    // A precision unit always keeps four decimals, e.g. 2.5 with unit code MTR shows "2,5000 €",
    // whatever its trailing digits.
    val frac = if (precisionUnit || fracDigits.drop(2).any { it != '0' }) fracDigits else fracDigits.take(2)
    return buildString {
        // The sign is written apart from the digits, so -3.1 renders as "− 3,10 €".
        if (negative) append("− ") // typographic minus
        append(groupThousands(whole))
        append(',')
        append(frac)
        append(" €")
    }
}

/** `1234567` → `1.234.567` (German thousands grouping). */
private fun groupThousands(digits: String): String {
    // Three digits or fewer need no separator and are returned unchanged.
    if (digits.length <= 3) return digits
    return buildString {
        val n = digits.length
        for (i in digits.indices) {
            // A dot goes before position i whenever the digits remaining from i are a multiple of
            // three. For "1234567", n is 7, so dots go before i=1 (6 left) and i=4 (3 left),
            // giving "1.234.567".
            if (i > 0 && (n - i) % 3 == 0) append('.')
            append(digits[i])
        }
    }
}
