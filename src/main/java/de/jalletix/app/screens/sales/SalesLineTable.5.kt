package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.rdIsHovered
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

// Column widths used by the line rows.
private val LocalLineCols: ProvidableCompositionLocal<LineCols> =
    compositionLocalOf<LineCols> { error("LineCols not provided") }

@Composable
private fun LineRow(
    line: SalesEditorLineUi,
    state: SalesEditorUiState,
    viewModel: SalesEditorViewModel,
    editable: Boolean,
    addOnEnter: Boolean,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val prices = state.showPrices
    // Throws if no LineCols was provided above this row. A table must provide one before composing
    // rows.
    val cols = LocalLineCols.current
    val rowInteraction = rememberRdInteractionSource()
    val rowHovered = rowInteraction.rdIsHovered()
    // Whether any slot of this row has focus; used to reveal the remove button.
    var rowFocused by remember { mutableStateOf(false) }
    // Menu state is per row, so opening one row's VAT menu leaves the others closed.
    var vatOpen by remember { mutableStateOf(false) }

    // Read-only rows get no hover highlight.
    val hoverColor =
        if (rowHovered && editable) colors.hoverRow else Color.Transparent

    // Keyed on the view model, so every field gets the same commit lambda across recompositions.
    val commit = remember(viewModel) { { viewModel.commitLineEdits() } }
    // Enter is caught in the preview pass before the field sees it, and returning true consumes
    // it. Only KeyDown counts, so the matching KeyUp does not add a second line.
    val enterAdds = if (addOnEnter) {
        Modifier.onPreviewKeyEvent {
            if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                viewModel.addLine(); true
            } else false
        }
    } else Modifier

    // The focus callback sits on the Row, so focus on any child field sets hasFocus. Leaving the
    // row for another one clears it and hides the remove button again.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { e ->
                rowFocused =
                    e.hasFocus || e.isFocused
            }
            .hoverable(rowInteraction)
            .background(hoverColor)
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The last remaining line can never be removed. With a single line no button is composed
        // at all, and the position number always shows.
        val removable = editable && state.lines.size > 1
        // The position number and the remove button share one slot. The button appears on hover,
        // but also when any slot of this row has keyboard focus.
        val showRemove = removable && (rowHovered || rowFocused)
        Box(
            Modifier.width(36.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The number and the button are stacked in the same 36 dp box, so the number is
            // dropped while the button is visible to avoid overlap.
            if (!showRemove) {
                BasicText(
                    line.position.toString(),
                    style = typography.mono.copy(
                        color = colors.textFaint,
                        fontSize = 12.sp
                    ),
                )
            }
            // The button stays composed whenever the row is removable, and alpha only hides it. It
            // keeps its place in the slot and its click modifier stays attached while invisible.
            if (removable) {
                Box(
                    Modifier
                        .graphicsLayer { alpha = if (showRemove) 1f else 0f }
                        .rdClickable(
                            onClick = remember(viewModel, line) { {
                                // Keyed on line, so a changed line value yields a fresh lambda
                                // bound to the current id.
                                viewModel.removeLine(
                                    line.id
                                )
                            } },
                            onClickLabel = "Zeile entfernen ${line.position}",
                            shape = RoundedCornerShape(4.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) { Icon("close", size = 16.dp, tint = colors.muted) }
            }
        }

        // Description: name (ink) + secondary line (muted).
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            InlineField(
                value = line.name,
                onValueChange = remember(viewModel, line) {
                    { value: String ->
                        viewModel.updateLine(
                            line.id,
                            value
                        )
                    }
                },
                commit = commit,
                style = typography.body.copy(
                    color = colors.ink,
                    fontWeight = FontWeight.Medium
                ),
                modifier = Modifier.fillMaxWidth(),
                editable = editable,
                label = salesStrings.descriptionHeader,
                autoFocus = true,
            )
            // Null when prices are hidden. For a rate of 19, a blank description gives "19 %", and
            // otherwise " · 19 %" is appended after the description text.
            val vatSuffix =
                if (prices) if (line.description.isBlank()) "${line.vatRatePercent} %"
                else " · ${line.vatRatePercent} %" else null
            InlineField(
                value = line.description,
                onValueChange = remember(viewModel, line) {
                    { value: String ->
                        viewModel.updateLineDescription(
                            line.id,
                            value
                        )
                    }
                },
                commit = commit,
                style = typography.caption.copy(color = colors.muted),
                modifier = Modifier.fillMaxWidth(),
                editable = editable,
                suffix = vatSuffix,
            )
        }

        // Quantity: Enter adds a line here when prices are hidden.
        QuantityInput(
            value = line.quantityText,
            onValueChange = remember(viewModel, line) { { value: String -> viewModel.updateLineQuantity(line.id, value) } },
            commit = commit,
            editable = editable,
            next = if (prices) Modifier else enterAdds,
            modifier = Modifier.width(cols.quantity),
        )

        // Unit code, single line.
        BasicText(
            unitLabel(line.unitCode),
            Modifier.width(cols.unit),
            style = typography.body.copy(color = colors.text3),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Without prices the price, VAT and net columns are not composed at all, and Enter moves
        // to the quantity field.
        if (prices) {
            InlineField(
                value = line.unitPriceText,
                onValueChange = remember(viewModel, line) { { value: String -> viewModel.updateLinePrice(line.id, value) } },
                commit = commit,
                modifier = Modifier.width(cols.unitPrice),
                style = typography.body.copy(
                    color = colors.ink,
                    textAlign = TextAlign.End
                ).tabularNums(),
                editable = editable,
                suffix = " €",
                next = enterAdds,
            )
            // VAT as a select showing the rate number without the word "MwSt".
            Box(Modifier.width(cols.vat), contentAlignment = Alignment.CenterEnd) {
                // Only editable rows can open the rate menu. Read-only rows show the rate as plain
                // text.
                BasicText(
                    "${line.vatRatePercent} %",
                    Modifier.then(if (editable) Modifier.rdClickable(onClick = { vatOpen = true }) else Modifier),
                    style = typography.body.copy(
                        color = colors.text3,
                        textAlign = TextAlign.End
                    )
                )
                // The menu closes on dismiss and after a rate is picked.
                SalesPopupMenu(expanded = vatOpen, onDismiss = {
                    vatOpen =
                        false
                }, width = 90.dp, alignEnd = true) {
                    // A rate is marked selected by matching its percent text to the line's stored
                    // rate text, not by comparing numbers.
                    viewModel.vatRates.forEach { rate ->
                        SalesMenuItem(
                            "${rate.percentText} % ${rate.label}",
                            selected = rate.percentText == line.vatRatePercent
                        ) { viewModel.setVat(line.id, rate.percentText); vatOpen = false }
                    }
                }
            }
            BasicText(
                line.netText,
                Modifier.width(cols.net),
                style = typography.body.copy(
                    color = colors.ink,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End
                ).tabularNums(),
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
    }
}
