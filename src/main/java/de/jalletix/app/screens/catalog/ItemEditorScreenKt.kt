package de.jalletix.app.screens.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.domain.catalog.TaxCodeOption
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

@Composable
private fun VatCodeDropdown(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    // Null when no VAT code is set or the stored id matches none of the current tax codes, which
    // lines up with the leading null option.
    val selected = uiState(state).taxCodes.firstOrNull { it.id == uiState(state).vatCodeId }
    // The leading null entry lets the user clear the VAT code.
    val options: List<TaxCodeOption?> = listOf(null) + uiState(state).taxCodes
    RdDropdown(
        selected = selected,
        options = options,
        onSelected = { option -> onVatCodeSelected(viewModel, option) },
        label = { option -> vatCodeLabel(option) },
    )
}

@Composable
private fun ColumnScope.PricingCardContent(
    typography: RdTypography,
    colors: RdColors,
    viewModel: ItemEditorViewModel,
    state: State<ItemEditorUiState>,
) {
    BasicText(
        text = CatalogStrings.cardPricing,
        style = typography.sectionTitle.copy(color = colors.ink),
    )
    Spacer(Modifier.height(12.dp))

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both inputs use the same fixed width so the row stays aligned.
        LabeledField(
            label = CatalogStrings.fieldNetPrice,
            modifier = Modifier.width(160.dp),
        ) { netPriceContent(viewModel, state) }

        LabeledField(
            label = CatalogStrings.fieldVatCode,
            modifier = Modifier.width(160.dp),
        ) { VatCodeDropdown(viewModel, state) }

        // The gross amount is shown as read-only text from the UI state, not as an editable field.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BasicText(
                text = CatalogStrings.grossPreviewLabel,
                style = typography.caption.copy(color = colors.muted),
            )
            BasicText(
                text = GermanFormat.money(uiState(state).grossPreview),
                style = typography.body.copy(color = colors.ink),
            )
        }
    }
}

private fun revenueAccountSelected(viewModel: ItemEditorViewModel, account: AccountOption?) {
    // A null account passes a null id through, clearing the revenue account.
    viewModel.setRevenueAccountId(account?.id)
}

private fun accountLabel(account: AccountOption?): String =
    account?.let { "${it.number} ${it.name}" } ?: "—"
