package de.jalletix.app.screens.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import de.jalletix.domain.catalog.CatalogUnit
import de.jalletix.ui.components.RdDropdown

// Unit dropdown field: shows the catalog units and writes the chosen unit id back to the
// view model.
@Composable
private fun UnitField(viewModel: ItemEditorViewModel, stateDelegate: State<ItemEditorUiState>) {
    val state = stateDelegate.value
    // An unknown or null unitId yields null, so the dropdown shows the leading empty option.
    val selected = state.units.firstOrNull { it.id == state.unitId }
    // The remembered lambdas keep the same instances across recompositions; onSelected is rebuilt
    // only when viewModel changes.
    RdDropdown(
        selected = selected,
        // Eine leere Auswahl (keine Einheit) ist als Option vorangestellt.
        items = listOf(null) + state.units,
        onSelected = remember(viewModel) { { u: CatalogUnit? -> viewModel.setUnitId(u?.id) } },
        itemLabel = remember { { u: CatalogUnit? -> u?.name ?: "\u2014" } },
    )
}
