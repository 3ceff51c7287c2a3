package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// VAT rates offered in the rate menu of a line.
private lateinit var VatChoices: List<Int>

// Carries the chosen column layout down to the row cells.
private val LocalLineCols: ProvidableCompositionLocal<LineCols> = staticCompositionLocalOf { LineCols.regular }

// Below this card width the compact column sets are used.
private val LineTableCompactBelow = 320.dp

// The table is never laid out narrower than this.
private val LineTableMinWidth = 600.dp

// Picks the column layout from the measured card width and provides it to the table body.
@Composable
private fun BoxWithConstraintsScope.TableBox(
    prices: Boolean,
    colors: RdColors,
    state: SalesEditorUiState,
    typography: RdTypography,
    viewModel: SalesEditorViewModel,
    editable: Boolean,
    catalogOpen: MutableState<Boolean>,
) {
    // Prices are checked first, so each width band has a priced and a price-less layout. For
    // example, 300 dp with prices gives compact, and 400 dp without prices gives regularNoPrices.
    val cols = when {
        prices && maxWidth < LineTableCompactBelow -> LineCols.compact
        prices -> LineCols.regular
        maxWidth < LineTableCompactBelow -> LineCols.compactNoPrices
        else -> LineCols.regularNoPrices
    }
    val scroll = rememberScrollState()
    // A narrow card still gets the minimum table width; a wider card passes its full width.
    val tableWidth = if (maxWidth < LineTableMinWidth) LineTableMinWidth else maxWidth
    // Cells read the layout from LocalLineCols, while CardBody also receives it directly.
    CompositionLocalProvider(LocalLineCols provides cols) {
        CardBody(scroll, tableWidth, colors, state, typography, cols, prices, viewModel, editable, catalogOpen)
    }
}

@Composable
private fun ColumnScope.CardContent(
    prices: Boolean,
    colors: RdColors,
    state: SalesEditorUiState,
    typography: RdTypography,
    viewModel: SalesEditorViewModel,
    editable: Boolean,
    catalogOpen: MutableState<Boolean>,
) {
    // fillMaxWidth makes maxWidth inside the box equal to the card's width, which TableBox
    // compares against the breakpoints.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        TableBox(prices, colors, state, typography, viewModel, editable, catalogOpen)
    }
}

// Tracks whether the focus is anywhere inside the row.
private fun onRowFocus(rowFocused: MutableState<Boolean>, it: FocusState) { rowFocused.value = it.hasFocus }

// Hides the remove control without giving up its space.
private fun removeAlpha(showRemove: Boolean, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = if (showRemove) 1f else 0f
}

/**
 * Each updater forwards the raw field text for the line with this id.
 */
private fun updateName(viewModel: SalesEditorViewModel, line: SalesEditorLineUi, it: String) = viewModel.updateLine(line.id, name = it)

private fun updateDescription(viewModel: SalesEditorViewModel, line: SalesEditorLineUi, it: String) = viewModel.updateLine(line.id, description = it)

private fun updateQuantity(viewModel: SalesEditorViewModel, line: SalesEditorLineUi, it: String) = viewModel.updateLine(line.id, quantity = it)

private fun updateUnitPrice(viewModel: SalesEditorViewModel, line: SalesEditorLineUi, it: String) = viewModel.updateLine(line.id, unitPriceText = it)

private fun chooseVat(viewModel: SalesEditorViewModel, line: SalesEditorLineUi, p: Int, vatOpen: MutableState<Boolean>) {
    // The menu closes on every pick, including the rate that is already selected.
    vatOpen.value = false
    viewModel.updateLine(line.id, vatRatePercent = p)
}

@Composable
private fun ColumnScope.VatMenu(line: SalesEditorLineUi, viewModel: SalesEditorViewModel, vatOpen: MutableState<Boolean>) {
    // VatChoices is lateinit, so it must be assigned before this menu first composes. Otherwise
    // reading it throws.
    VatChoices.forEach { p ->
        val label = "$p %"
        val selected = p == line.vatRatePercent
        // The click handler is remembered per view model, line and rate, so it is rebuilt when the
        // line changes.
        SalesMenuItem(label, remember(viewModel, line, p) { { chooseVat(viewModel, line, p, vatOpen) } }, selected = selected)
    }
}
