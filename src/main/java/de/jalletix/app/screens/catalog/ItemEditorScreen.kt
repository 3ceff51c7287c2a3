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

/**
 * Editor for one catalog item; a null route.id means a new item, otherwise the item with that id
 * is edited.
 */
@Composable
fun ItemEditorScreen(route: Route.ItemEditor) {
    val navigator = koinInject<Navigator>()
    val viewModel = koinViewModel<ItemEditorViewModel>()
    val state by viewModel.state.collectAsState()
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    // Editor shortcuts: new item (only while editing an existing one) and save.
    RegisterShortcuts(
        onNew = if (route.id != null) remember(navigator) { { navigator.push(Route.ItemEditor()) } } else null,
        onSave = { if (!state.saving) viewModel.save() },
    )

    // Keyed on route.id, so the load runs again only when the screen is pointed at a different
    // item, not on every recomposition.
    LaunchedEffect(route.id) { viewModel.load(route.id) }
    // Also runs on first composition with saved false and does nothing then; it leaves the screen
    // only once saved turns true.
    LaunchedEffect(state.saved) { if (state.saved) navigator.back() }

    // Keep the tab label in sync with the name of the item being edited.
    LaunchedEffect(state.loading, state.itemId) {
        // Keyed on loading and itemId, not on name, so typing in the name field does not relabel
        // the tab; the label follows the name loaded for the item. No label is set while loading,
        // after a save, for a new item, or when the name is blank.
        val label = state.name.takeIf {
            !state.loading && !state.saved && state.itemId != null && it.isNotBlank()
        }
        // Skips the replace when the tab already carries this label, so a reload with an unchanged
        // name does not replace the route again.
        if (label != null && route.displayLabel != label) {
            navigator.replace(route.copy(displayLabel = label))
        }
    }

    Column(Modifier.fillMaxSize().rdPagePadding()) {
        // Header with save/cancel.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                RdIconButton(icon = "arrow_back", onClick = { navigator.back() }, description = "Zurück")
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A new item always shows the fixed new-item title; an existing item shows
                        // its name, falling back to the edit title while the name is blank.
                        BasicText(
                            if (state.isNew) CatalogStrings.editorNewTitle
                            else state.name.ifBlank { CatalogStrings.editorEditTitle },
                            style = typography.editorTitle.copy(color = colors.ink),
                        )
                        StatusChip(
                            if (state.active) CatalogStrings.statusActive else CatalogStrings.statusInactive,
                            if (state.active) RdTone.Green else RdTone.Gray,
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // remember keeps the same lambda instance while the navigator is unchanged, so the
                // button is not handed a new callback on each recomposition.
                SecondaryButton(CatalogStrings.editorCancel, onClick = remember(navigator) { { navigator.back() } })
                // Disabled while saving; the save shortcut above checks the same flag, so neither
                // path starts a second save during one in flight.
                PrimaryButton(
                    CatalogStrings.editorSave, enabled = !state.saving,
                    shortcut = RdTheme.platform.shortcuts.save, onClick = remember(viewModel) { { viewModel.save() } },
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Banner for the current error.
        val banner = state.error
        if (banner != null) {
            // Blank parts are dropped before joining, e.g. why "X" with an empty action gives "X"
            // rather than "X " with a trailing space.
            Banner(
                variant = RdBannerVariant.Error,
                title = banner.what,
                text = listOf(banner.why, banner.action).filter { it.isNotBlank() }.joinToString(" "),
            )
            Spacer(Modifier.height(12.dp))
        }

        // fillMaxSize gives the left column a bounded height, so its verticalScroll scrolls inside
        // the page instead of growing it.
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
                Card {
                    Column(Modifier.fillMaxWidth()) {
                        SectionTitle(CatalogStrings.editorSectionDetails)

                        LabeledField(
                            label = CatalogStrings.editorName,
                            placeholder = CatalogStrings.editorNamePlaceholder,
                            value = state.name,
                            onValueChange = remember(viewModel) { { v: String -> viewModel.updateName(v) } },
                            required = true,
                        )
                        // Inline field error below the name.
                        state.fieldErrors["name"]?.let {
                            // The spacer is only added with the error, so the layout does not
                            // shift while the name is valid.
                            Spacer(Modifier.height(6.dp))
                            BasicText(it.message, color = colors.danger, style = typography.caption)
                        }

                        Spacer(Modifier.height(14.dp))
                        TypeToggle(
                            kind = state.kind,
                            CatalogStrings = CatalogStrings,
                            onSelect = remember(viewModel) { { k: ItemKind -> viewModel.updateKind(k) } },
                        )

                        Spacer(Modifier.height(16.dp))
                        LabeledField(
                            label = CatalogStrings.editorSkuLabel,
                            hint = CatalogStrings.editorSuggestedLabel,
                            placeholder = CatalogStrings.editorSkuPlaceholder,
                            value = state.sku,
                            onValueChange = remember(viewModel) { { v: String -> viewModel.updateSku(v) } },
                        )
                        Spacer(Modifier.height(12.dp))
                        LabeledField(
                            label = CatalogStrings.editorBarcode,
                            placeholder = CatalogStrings.editorNone,
                            value = state.barcode,
                            onValueChange = remember(viewModel) { { v: String -> viewModel.updateBarcode(v) } },
                        )
                    }
                }

                Card {
                    Column(Modifier.fillMaxWidth()) {
                        SectionTitle(CatalogStrings.editorSectionPricing)

                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
                            // Weights 1.2 and 0.8 split the row about 60/40 between price and VAT
                            // after the 14 dp gap.
                            Column(Modifier.weight(1.2f)) { PriceField(CatalogStrings, state, viewModel) }
                            Column(Modifier.weight(0.8f)) { VatField(CatalogStrings, state, viewModel) }
                        }

                        Spacer(Modifier.height(14.dp))
                        BasicText(CatalogStrings.editorGrossNetNote, color = colors.ink3, style = typography.bodySm)
                    }
                }

                Card {
                    Column(Modifier.fillMaxWidth()) {
                        SectionTitle(CatalogStrings.editorSectionUnit)
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                Label(CatalogStrings.editorUnit)
                                Spacer(Modifier.height(8.dp))
                                UnitPicker(CatalogStrings, selected = state.unit, onSelect = remember(viewModel) { { v: CatalogUnit -> viewModel.updateUnit(v) } })
                            }
                            Column(Modifier.weight(1f)) {
                                // Stock is passed on as the raw typed string; the view model
                                // receives it unchanged.
                                LabeledField(
                                    label = CatalogStrings.editorStock, value = state.stockInput,
                                    onValueChange = remember(viewModel) { { v: String -> viewModel.updateStockInput(v) } },
                                )
                            }
                        }
                    }
                }
            }

            // Right column: availability / origin.
            Column(Modifier.width(340.dp)) { // fixed width, independent of the left column
                Card {
                    Column(Modifier.fillMaxWidth()) {
                        SectionTitle(CatalogStrings.editorSectionAvailability)
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                BasicText(CatalogStrings.editorActive, color = colors.ink, style = typography.statValue)
                                BasicText(CatalogStrings.editorActiveSub, color = colors.ink3, style = typography.bodySm)
                            }
                        }

                        Spacer(Modifier.height(16.dp))
                        Hairline()
                        Spacer(Modifier.height(14.dp))

                        SectionTitle(CatalogStrings.editorOrigin)
                        // The id is selectable so it can be copied; a new item without an id shows
                        // the "none" text instead.
                        state.itemId?.let {
                            BasicText(it, color = colors.ink2, style = typography.monoNum, selectable = true)
                        } ?: BasicText(CatalogStrings.editorNone, color = colors.ink3, style = typography.bodySm)
                        Spacer(Modifier.height(8.dp))
                        // The origin chip follows isNew, not whether itemId is set.
                        StatusChip(
                            if (state.isNew) CatalogStrings.editorOriginLocal else CatalogStrings.editorOriginSynced,
                            RdTone.Blue,
                        )
                    }
                }
            }
        }

    }
}
