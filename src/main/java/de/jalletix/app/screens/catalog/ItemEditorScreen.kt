/*
 * Renders the editor for one catalog item, with a header, an error banner, three detail cards on
 * the left and an overview card on the right. ItemEditorScreen gets the navigator and
 * ItemEditorViewModel from Koin, asks the view model to load the routed id, and returns to the
 * previous screen once the state reports a finished save. Every field reads the shared
 * ItemEditorUiState holder and sends each edit back through one setter on the view model, so the
 * view model owns all values and the fields only display them. Unit, VAT code and account
 * dropdowns put a null entry first so a value can be cleared.
 */
package de.jalletix.app.screens.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.runtime.State
import de.jalletix.domain.catalog.CatalogItemType
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField
import de.jalletix.domain.catalog.CatalogUnit
import androidx.compose.foundation.layout.ColumnScope
import de.jalletix.domain.catalog.TaxCodeOption
import de.jalletix.ui.components.RdMoneyField
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.catalog.AccountOption

@Composable
fun ItemEditorScreen(route: Route.ItemEditor) {
    // Koin resolves the navigator and view model here, so the screen needs no arguments beyond the
    // route.
    val navigator = koinInject<Navigator>()
    val viewModel = koinViewModel<ItemEditorViewModel>()
    // The State holder is kept alongside the delegated value so child composables can be given the
    // holder itself and read state.value where they compose.
    val stateHolder = viewModel.state.collectAsState()
    val state by stateHolder
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    // Editor shortcuts: new item (only while editing an existing one) and save.
    RegisterShortcuts(
        onNew = if (route.id != null) remember(navigator) { { navigator.push(Route.ItemEditor()) } } else null,
        onSave = { if (!state.saving) viewModel.save() },
    )

    // Keyed on route.id, so loading runs again when the same screen is reused for another item; a
    // null id is passed through unchanged.
    LaunchedEffect(route.id) { viewModel.load(route.id) }
    // Restarts whenever saved changes but only navigates on true, so the first composition with
    // saved=false does nothing.
    LaunchedEffect(state.saved) { if (state.saved) navigator.back() }

    // Keep the tab label in sync with the name of the item being edited.
    LaunchedEffect(state.loading, state.itemId) {
        // A label is produced only for a loaded, unsaved, persisted item with a non-blank name;
        // otherwise the tab keeps its current label.
        val label = state.name.takeIf {
            !state.loading && !state.saved && state.itemId != null && it.isNotBlank()
        }
        // Comparing first stops navigator.replace from being called again once the route already
        // carries the name. The effect is keyed on loading and itemId only, so later edits to the
        // name do not relabel the tab until one of those keys changes.
        if (label != null && route.displayLabel != label) {
            navigator.replace(route.copy(displayLabel = label))
        }
    }

    Column(Modifier.fillMaxSize().rdPagePadding()) {
        // Header with save/cancel.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                RdIconButton(icon = "arrow_back", onClick = { navigator.back() }, contentDescription = "Zurück")
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A new item always shows the generic new title; an existing item shows
                        // its name, or the edit title while the name is blank.
                        BasicText(
                            if (state.isNew) CatalogStrings.editorNewTitle
                            else state.name.ifBlank { CatalogStrings.editorEditTitle },
                            style = typography.editorTitle.copy(color = colors.ink),
                        )
                        // The chip follows the active flag being edited, not the stored value, so
                        // unticking the checkbox turns it gray before saving.
                        StatusChip(
                            if (state.active) CatalogStrings.statusActive else CatalogStrings.statusInactive,
                            if (state.active) RdTone.Green else RdTone.Gray,
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // remember keeps one click lambda per navigator instance instead of a new one on
                // every recomposition.
                SecondaryButton(CatalogStrings.editorCancel, onClick = remember(navigator) { { navigator.back() } })
                // The button is disabled while a save runs, which together with the shortcut guard
                // above keeps a second save from starting during the first.
                PrimaryButton(
                    CatalogStrings.editorSave, enabled = !state.saving,
                    shortcut = RdTheme.platform.shortcuts.save, onClick = remember(viewModel) { { viewModel.save() } },
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Banner for the current error.
        val banner = state.error
        // The banner and its spacer appear only while the state holds an error, and the layout
        // below moves down by their height.
        if (banner != null) {
            // Blank parts are dropped before joining, so why="Konto fehlt" with an empty action
            // gives "Konto fehlt" and no trailing space.
            Banner(
                variant = RdBannerVariant.Error,
                title = banner.what,
                message = listOf(banner.why, banner.action).filter { it.isNotBlank() }.joinToString(" "),
            )
            Spacer(Modifier.height(12.dp))
        }

        Row(
            // Columns top-aligned so neither stretches to the other's height.
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left column: main details, scrolls vertically.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Each card gets the holder rather than a snapshot, so a field reads the latest
                // value when it composes.
                Card { cardContent(typography, colors, viewModel, stateHolder) }
                Card { PricingCardContent(typography, colors, viewModel, stateHolder) }
                Card { accountsCardContent(typography, colors, viewModel, stateHolder) }
            }

            // Right column: overview.
            Column(Modifier.width(340.dp)) { // fixed width, independent of the left column
                // The overview card only reads state, so it gets no view model.
                Card { overviewCardContent(typography, colors, stateHolder) }
            }
        }

    }
}

// Caption in muted colour above the field content.
@Composable
private fun LabeledField(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The label sits 4 dp above the content; the modifier, and with it any width or weight,
    // applies to the whole column.
    Column(modifier) {
        BasicText(label, style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted))
        Spacer(Modifier.height(4.dp))
        content()
    }
}

// Ignores repeated save requests while a save is still running.
private fun saveIfIdle(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    if (!state.value.saving) {
        viewModel.save()
    }
}

@Composable
private fun SkuField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    // The text shown is always the view model's sku, so a change appears only after setSku updates
    // the state.
    RdTextField(
        value = state.value.sku,
        onValueChange = remember(viewModel) { { viewModel.setSku(it) } },
    )
}

@Composable
private fun NameField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    RdTextField(
        value = state.value.name,
        onValueChange = remember(viewModel) { { viewModel.setName(it) } },
    )
}

@Composable
private fun DescriptionField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    RdTextField(
        value = state.value.description,
        onValueChange = remember(viewModel) { { viewModel.setDescription(it) } },
    )
}

@Composable
private fun ItemTypeField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    // Every CatalogItemType entry is offered; any type other than SERVICE is labelled as a
    // product.
    RdDropdown(
        selected = state.value.itemType,
        options = CatalogItemType.entries,
        onSelect = remember(viewModel) { { viewModel.setItemType(it) } },
        label = remember { { type: CatalogItemType -> if (type == CatalogItemType.SERVICE) CatalogStrings.typeService else CatalogStrings.typeProduct } },
    )
}

// Unit dropdown field: shows the catalog units and writes the chosen unit id back to the
// view model.
@Composable
private fun UnitField(viewModel: ItemEditorViewModel, stateDelegate: State<ItemEditorUiState>) {
    // Reads the holder once so units and unitId come from the same snapshot.
    val state = stateDelegate.value
    // If unitId is null or matches no loaded unit, nothing is selected and the dropdown shows the
    // dash entry.
    val selected = state.units.firstOrNull { it.id == state.unitId }
    RdDropdown(
        selected = selected,
        // Eine leere Auswahl (keine Einheit) ist als Option vorangestellt.
        options = listOf(null) + state.units,
        onSelect = remember(viewModel) { { u: CatalogUnit? -> viewModel.setUnitId(u?.id) } },
        label = remember { { u: CatalogUnit? -> u?.name ?: "\u2014" } },
    )
}

@Composable
private fun ColumnScope.cardContent(
    type: RdTypography,
    colors: RdColors,
    viewModel: de.jalletix.app.screens.catalog.ItemEditorViewModel,
    state: State<de.jalletix.app.screens.catalog.ItemEditorUiState>,
) {
    // Stammdaten.
    BasicText(CatalogStrings.cardBasics, style = type.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The SKU has a fixed 140 dp width and the name takes the rest of the row through
        // weight(1f).
        LabeledField(CatalogStrings.fieldSku, Modifier.width(140.dp)) { SkuField(viewModel, state) }
        LabeledField(CatalogStrings.fieldName, Modifier.weight(1f)) { NameField(viewModel, state) }
    }
    Spacer(Modifier.height(10.dp))
    LabeledField(CatalogStrings.fieldDescription, Modifier.fillMaxWidth()) {
        DescriptionField(viewModel, state)
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Item type and unit both have a fixed width of 160 dp, so the row does not stretch to the
        // card width.
        LabeledField(CatalogStrings.fieldItemType, Modifier.width(160.dp)) { ItemTypeField(viewModel, state) }
        LabeledField(CatalogStrings.fieldUnit, Modifier.width(160.dp)) { UnitField(viewModel, state) }
    }
}

@Composable
private fun netPriceField(
    viewModel: de.jalletix.app.screens.catalog.ItemEditorViewModel,
    state: State<de.jalletix.app.screens.catalog.ItemEditorUiState>,
) {
    // The price is kept as the raw text typed, so parsing and validation happen in the view model,
    // not in this field.
    RdMoneyField(
        value = state.value.netPriceText,
        onValueChange = remember(viewModel) { { value: String -> viewModel.setNetPriceText(value) } },
    )
}

private fun vatCodeSelected(
    viewModel: de.jalletix.app.screens.catalog.ItemEditorViewModel,
    code: TaxCodeOption?,
) {
    // A cleared selection arrives as null and is passed on as a null id.
    viewModel.setVatCodeId(code?.id)
}

/**
 * A null option, which is the clearing entry, is shown as a dash.
 */
private fun vatCodeName(code: TaxCodeOption?): String = code?.name ?: "—"

/** Accounts card content: revenue and cost accounts, the active flag and the notes field. */
@Composable
private fun ColumnScope.accountsCardContent(typography: RdTypography, colors: RdColors, viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    // Revenue and cost accounts are picked from the same accounts list and differ only in the id
    // they write.
    BasicText(text = CatalogStrings.cardAccounts, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        LabeledField(CatalogStrings.fieldRevenueAccount, Modifier.width(220.dp)) { RevenueAccountField(viewModel, state) }
        LabeledField(CatalogStrings.fieldCostAccount, Modifier.width(220.dp)) { CostAccountField(viewModel, state) }
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The checkbox writes straight to setActive, and the status chip in the header follows the
        // new value.
        RdCheckbox(checked = state.value.active, onCheckedChange = { setActive(viewModel, it) }, label = CatalogStrings.fieldActive)
        BasicText(text = CatalogStrings.fieldActive, style = typography.body.copy(color = colors.ink))
    }
    Spacer(Modifier.height(10.dp))
    LabeledField(CatalogStrings.fieldNotes, Modifier.fillMaxWidth()) { NotesField(viewModel, state) }
}

/** Overview card content: title and usage count of the item. */
@Composable
private fun ColumnScope.overviewCardContent(typography: RdTypography, colors: RdColors, state: State<ItemEditorUiState>) {
    BasicText(text = CatalogStrings.overviewTitle, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(10.dp))
    // The count comes straight from the state and is formatted by
    // CatalogStrings.overviewUsageCount.
    BasicText(text = CatalogStrings.overviewUsageCount(state.value.usageCount), style = typography.small.copy(color = colors.muted))
}

@Composable
private fun VatCodeDropdown(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    // A vatCodeId that is null or matches none of the loaded tax codes leaves the dropdown on the
    // dash entry.
    val selected = state.value.taxCodes.firstOrNull { it.id == state.value.vatCodeId }
    // The leading null entry lets the user clear the VAT code.
    val options: List<TaxCodeOption?> = listOf(null) + state.value.taxCodes
    RdDropdown(
        selected = selected,
        options = options,
        onSelect = { option -> vatCodeSelected(viewModel, option) },
        label = { option -> vatCodeName(option) },
    )
}

@Composable
private fun ColumnScope.PricingCardContent(
    typography: RdTypography,
    colors: RdColors,
    viewModel: ItemEditorViewModel,
    state: State<ItemEditorUiState>,
) {
    // The section title uses the same typography and colour as the other cards' titles.
    BasicText(
        text = CatalogStrings.cardPricing,
        style = typography.sectionTitle.copy(color = colors.ink),
    )
    Spacer(Modifier.height(12.dp))

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The net price is the only input here that is typed in; the gross value beside it is
        // display only.
        LabeledField(
            label = CatalogStrings.fieldNetPrice,
            modifier = Modifier.width(160.dp),
        ) { netPriceField(viewModel, state) }

        LabeledField(
            label = CatalogStrings.fieldVatCode,
            modifier = Modifier.width(160.dp),
        ) { VatCodeDropdown(viewModel, state) }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BasicText(
                text = CatalogStrings.grossPreviewLabel,
                style = typography.caption.copy(color = colors.muted),
            )
            // grossPreview is taken from the state and only formatted here by GermanFormat.money,
            // so it changes only when the view model recomputes it after a price or VAT change.
            BasicText(
                text = GermanFormat.money(state.value.grossPreview),
                style = typography.body.copy(color = colors.ink),
            )
        }
    }
}

private fun revenueAccountSelected(viewModel: ItemEditorViewModel, account: AccountOption?) {
    // Passes the account id, or null for the clearing entry, to the view model.
    viewModel.setRevenueAccountId(account?.id)
}

private fun accountLabel(account: AccountOption?): String =
    account?.let { "${it.number} ${it.name}" } ?: "—"

@Composable
private fun RevenueAccountField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    val revenueAccountId = state.value.revenueAccountId
    val accounts = state.value.accounts
    val selectedId = revenueAccountId
    // Matched by id against the current list, so an id missing from accounts shows as the dash
    // entry.
    val selected = accounts.firstOrNull { it.id == selectedId }
    // The leading null entry lets the user clear the account.
    RdDropdown(
        selected,
        listOf<AccountOption?>(null) + accounts,
        { revenueAccountSelected(viewModel, it) },
        { accountLabel(it) },
    )
}

/**
 * Like revenueAccountSelected, but writes the cost account id.
 */
private fun setCostAccount(viewModel: ItemEditorViewModel, it: AccountOption?) { viewModel.setCostAccountId(it?.id) }

/**
 * Formats the label the same way as accountLabel: number, space, name, or a dash for null.
 */
private fun costAccountLabel(it: AccountOption?) = it?.let { a -> "${a.number} ${a.name}" } ?: "—"

@Composable
private fun CostAccountField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    val costAccountId = state.value.costAccountId
    val accounts = state.value.accounts
    val selectedId = costAccountId
    // Same lookup as for the revenue account, but on costAccountId.
    val selected = accounts.firstOrNull { it.id == selectedId }
    // The leading null entry lets the user clear the account.
    RdDropdown(
        selected,
        listOf<AccountOption?>(null) + accounts,
        { setCostAccount(viewModel, it) },
        { costAccountLabel(it) },
    )
}

/**
 * Thin wrapper so the checkbox callback passes its Boolean straight through to the view model.
 */
private fun setActive(viewModel: ItemEditorViewModel, it: Boolean) { viewModel.setActive(it) }

private fun setNotes(viewModel: ItemEditorViewModel, it: String) { viewModel.setNotes(it) }

@Composable
private fun NotesField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    val notes = state.value.notes
    // Arguments are positional: the current notes text first, then the change callback that writes
    // through setNotes.
    RdTextField(
        notes,
        { setNotes(viewModel, it) },
    )
}
