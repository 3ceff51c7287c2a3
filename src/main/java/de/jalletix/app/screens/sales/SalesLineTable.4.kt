package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.Card
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

@Composable
fun SalesLineTableCard(state: SalesEditorUiState, viewModel: SalesEditorViewModel) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val editable = !state.isFinalized
    val showPrices = state.showPrices
    // whether the catalog is open
    val openCatalog = remember { mutableStateOf(false) }

    Card(radius = 0.dp, content = {
        salesLineTableCardBody(showPrices, c, state, t, viewModel, editable, openCatalog)
    })
}

/* Summen-Block: Beträge rechtsbündig, Trennlinie vor dem Bruttobetrag. */

@Composable
private fun Totals(state: SalesEditorUiState) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val valueStyle = tabularNums(t.body.copy(color = c.ink))
    // Labels reuse the amount style and change only the colour.
    val labelStyle = valueStyle.copy(color = c.text3)
    Column(
        modifier = Modifier.width(260.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TotalsRow(salesStrings.netLabel, state.netText, labelStyle, valueStyle)
        state.vatRows.forEach { (label, amount) ->
            TotalsRow(label, amount, labelStyle, valueStyle)
        }
        // The divider is drawn after all VAT rows, so with an empty vatRows list it sits directly
        // under the net row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.borderDivider))
        // Label and amount share one style here, so the gross label is not dimmed like the other
        // labels.
        val grossStyle = valueStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        TotalsRow(salesStrings.grossTotalLabel, state.grossText, grossStyle, grossStyle)
    }
}

@Composable
private fun TotalsRow(label: String, value: String, labelStyle: androidx.compose.ui.text.TextStyle, valueStyle: androidx.compose.ui.text.TextStyle) {
    // SpaceBetween pushes each amount to the right edge of the 260 dp column, which keeps the
    // amounts right-aligned even when labels differ in length.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        BasicText(text = label, style = labelStyle)
        BasicText(text = value, style = valueStyle)
    }
}
