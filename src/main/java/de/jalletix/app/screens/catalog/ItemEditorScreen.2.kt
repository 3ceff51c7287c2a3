package de.jalletix.app.screens.catalog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.catalog.CatalogItemType
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Caption in muted colour above the field content.
@Composable
private fun LabeledField(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier) {
        BasicText(label, style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted))
        Spacer(Modifier.height(4.dp))
        content()
    }
}

// Ignores repeated save requests while a save is still running.
private fun saveIfIdle(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    // A request made while saving is dropped, not queued, so it must be made again after the save
    // ends.
    if (!state.value.saving) {
        viewModel.save()
    }
}

/**
 * State is passed unread, so a change recomposes this field rather than the caller.
 */
@Composable
private fun SkuField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    // The change lambda is remembered per viewModel, so the field gets the same instance on each
    // recomposition.
    RdTextField(
        value = state.value.sku,
        onValueChange = remember(viewModel) { { viewModel.sku = it } },
    )
}

@Composable
private fun NameField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    RdTextField(
        value = state.value.name,
        onValueChange = remember(viewModel) { { viewModel.name = it } },
    )
}

@Composable
private fun DescriptionField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    RdTextField(
        value = state.value.description,
        onValueChange = remember(viewModel) { { viewModel.description = it } },
    )
}

@Composable
private fun ItemTypeField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    // Every type other than SERVICE gets the product caption, so a new enum entry shows as a
    // product. The label lambda has no remember key and keeps its first instance.
    RdDropdown(
        selected = state.value.itemType,
        items = CatalogItemType.entries,
        onItemSelected = remember(viewModel) { { viewModel.itemType = it } },
        label = remember { { type: CatalogItemType -> if (type == CatalogItemType.SERVICE) CatalogStrings.typeService else CatalogStrings.typeProduct } },
    )
}
