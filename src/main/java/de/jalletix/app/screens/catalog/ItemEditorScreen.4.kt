package de.jalletix.app.screens.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.catalog.TaxCodeOption
import de.jalletix.ui.components.RdMoneyField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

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
    // Top alignment lines up the fields' upper edges even when they differ in height.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The SKU column has a fixed width; the name field's weight gives it all remaining row
        // width.
        LabeledField(CatalogStrings.fieldSku, Modifier.width(140.dp)) { skuField(viewModel, state) }
        LabeledField(CatalogStrings.fieldName, Modifier.weight(1f)) { nameField(viewModel, state) }
    }
    Spacer(Modifier.height(10.dp))
    LabeledField(CatalogStrings.fieldDescription, Modifier.fillMaxWidth()) {
        descriptionField(viewModel, state)
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        LabeledField(CatalogStrings.fieldItemType, Modifier.width(160.dp)) { itemTypeField(viewModel, state) }
        LabeledField(CatalogStrings.fieldUnit, Modifier.width(160.dp)) { unitField(viewModel, state) }
    }
}

@Composable
private fun netPriceField(
    viewModel: de.jalletix.app.screens.catalog.ItemEditorViewModel,
    state: State<de.jalletix.app.screens.catalog.ItemEditorUiState>,
) {
    RdMoneyField(
        value = state.value.netPriceText,
        onValueChange = remember(viewModel) { { value: String -> viewModel.setNetPriceText(value) } },
    )
}

private fun vatCodeSelected(
    viewModel: de.jalletix.app.screens.catalog.ItemEditorViewModel,
    code: TaxCodeOption?,
) {
    // A null option passes a null id through to the view model.
    viewModel.setVatCodeId(code?.id)
}

/**
 * With no tax code selected, a dash is shown instead of an empty label.
 */
private fun vatCodeName(code: TaxCodeOption?): String = code?.name ?: "—"
