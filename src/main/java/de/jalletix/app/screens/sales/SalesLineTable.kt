package de.jalletix.app.screens.sales

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.unit.Dp
import de.jalletix.ui.components.DashedButton
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.rdIsHovered
import de.jalletix.ui.components.rdTabMovesFocus
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.tabularNums
import org.koin.compose.koinInject

// Common VAT rates offered for a line, in percent.
private val VatChoices = listOf(19, 7, 0)

// Line-column widths for the current layout; regular widths unless a host provides others.
private val LocalLineCols: ProvidableCompositionLocal<LineCols> = compositionLocalOf { LineCols.Regular }

// Below this width the line table uses its compact layout.
private val LineTableCompactBelow = 700.dp

// Minimum width of the complete line table grid.
private val LineTableMinWidth = 560.dp

/**
 * Table cell text field that calls onCommit when it loses focus. With editable false it is
 * read-only but still takes focus; wrap makes it multi-line and keeps line breaks.
 */
@Composable
fun InlineField(
    value: String,
    onValueChange: (String) -> Unit,
    onCommit: () -> Unit,
    style: TextStyle,
    modifier: Modifier = Modifier,
    editable: Boolean = true,
    suffix: String? = null,
    placeholder: String? = null,
    keyModifier: Modifier = Modifier,
    wrap: Boolean = false,
) {
    val t = RdTheme.colors
    val interaction = rememberRdInteractionSource()
    val hovered = rdIsHovered(interaction)
    // Mirrors the text field's focus, set in onFocusChanged. It drives the ring and suppresses the
    // hover tint.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(5.dp)
    // Hover-Tint nur, wenn editierbar und nicht fokussiert.
    val tint = if (editable && hovered && !focused) t.subtle else Color.Transparent
    // Immer gerahmt — ohne Fokus transparent. Sonst verrückt jede Zelle beim
    // Überfahren um ein Pixel.
    val ring = if (focused) {
        BorderStroke(1.dp, t.accent)
    } else {
        BorderStroke(1.dp, Color.Transparent)
    }
    // Eigener Fokus-Halter fürs Zellfeld.
    val focusRequester = remember { FocusRequester() }

    Box(
        modifier
            .background(tint, shape)
            .border(ring, shape)
            .hoverable(interactionSource = interaction)
            .pointerHoverIcon(PointerIcon.Text)
            // Ein Klick irgendwo in der Zelle holt den Fokus ins Textfeld.
            .pointerInput(Unit) {
                // Any exception from requestFocus is swallowed, so a tap that cannot move focus is
                // just ignored.
                detectTapGestures(onTap = { runCatching { focusRequester.requestFocus() } })
            }
            .padding(horizontal = 4.dp, vertical = 1.dp),
        contentAlignment = if (style.textAlign == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The placeholder is stacked under the text field in the same Box and shows only while the
        // value is empty and no suffix is set.
        if (value.isEmpty() && placeholder != null && suffix == null) {
            BasicText(placeholder, style = style.copy(color = t.textFaint), maxLines = 1)
        }
        BasicTextField(
            value = value,
            onValueChange = {
                // Einzeilige Zellen übernehmen keine Zeilenumbrüche.
                onValueChange(if (wrap) it else it.replace("\n", ""))
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                // Im mehrzeiligen Feld soll Tab den Fokus weiterreichen.
                .then(if (wrap) Modifier.rdTabMovesFocus() else Modifier)
                .then(keyModifier)
                .onFocusChanged(
                    remember(onCommit) {
                        {
                            // Beim Verlassen des Felds wird der Wert übernommen.
                            val wasFocused = focused
                            // onFocusChanged also fires on first attach with isFocused false.
                            // Comparing with the previous state means only a real
                            // focused-to-unfocused change commits, and only once per blur.
                            focused = it.isFocused
                            if (wasFocused && !it.isFocused) onCommit()
                        }
                    },
                ),
            readOnly = !editable,
            textStyle = style,
            singleLine = !wrap,
            visualTransformation =
                if (suffix != null) SuffixTransformation(suffix) else VisualTransformation.None,
            cursorBrush = SolidColor(t.accent),
        )
    }
}

// Quantity cell: renders either a read-only right-aligned value or an editable field with focus tracking.
@Composable
private fun QuantityInput(value: String, onValueChange: (String) -> Unit, onCommit: () -> Unit, editable: Boolean, keyModifier: Modifier, modifier: Modifier) {
    val colors = RdTheme.colors
    if (!editable) {
        // Same 30 dp height and 8 dp horizontal padding as the editable path, so toggling editable
        // does not shift the row layout.
        Box(modifier.height(30.dp).padding(horizontal = 8.dp), contentAlignment = Alignment.CenterEnd) {
            BasicText(value, style = RdTheme.typography.body.copy(color = colors.ink, textAlign = TextAlign.End).tabularNums(), maxLines = 1)
        }
        return
    }

    // Drives the border colour and tells a real focus loss apart from the first attach.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // requestFocus throws if this requester is not attached to a composed node, which is why the
    // tap handler wraps it in runCatching.
    val cellFocus = remember { FocusRequester() }
    // The tap handler sits on the outer box, so taps on the padding around the text field also
    // focus it.
    val inputModifier = modifier
        .height(30.dp)
        .background(colors.surface, shape)
        .border(BorderStroke(1.dp, if (focused) colors.accent else colors.borderControl), shape)
        .pointerHoverIcon(PointerIcon.Text)
        .pointerInput(Unit) {
            // Tapping anywhere in the cell moves focus into the text field
            detectTapGestures { runCatching { cellFocus.requestFocus() } }
        }
    // Padding comes after background and border, so the inset lies inside the drawn border.
    Box(inputModifier.padding(horizontal = 8.dp), contentAlignment = Alignment.CenterEnd) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(cellFocus).then(keyModifier).onFocusChanged { state ->
                val wasFocused = focused
                focused = state.isFocused
                // Every focused-to-unfocused change commits, so leaving the cell by keyboard or by
                // clicking elsewhere both run onCommit.
                if (wasFocused && !state.isFocused) onCommit()
            },
            readOnly = !editable,
            textStyle = RdTheme.typography.body.copy(color = colors.ink, textAlign = TextAlign.End).tabularNums(),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

@Composable
fun SalesLineTableCard(state: SalesEditorUiState, viewModel: SalesEditorViewModel) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val editable = !state.isFinalized
    val showPrices = state.showPrices
    // whether the catalog is open
    val openCatalog = remember { mutableStateOf(false) }

    Card(radius = 0.dp, content = {
        CardContent(showPrices, c, state, t, viewModel, editable, openCatalog)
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
    val rowHovered = rdIsHovered(rowInteraction)
    // Whether any slot of this row has focus; used to reveal the remove button.
    var rowFocused by remember { mutableStateOf(false) }
    // Menu state is per row, so opening one row's VAT menu leaves the others closed.
    val vatOpen = remember { mutableStateOf(false) }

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
                onCommit = commit,
                style = typography.body.copy(
                    color = colors.ink,
                    fontWeight = FontWeight.Medium
                ),
                modifier = Modifier.fillMaxWidth(),
                editable = editable,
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
                        viewModel.updateLine(
                            line.id,
                            description = value
                        )
                    }
                },
                onCommit = commit,
                style = typography.caption.copy(color = colors.muted),
                modifier = Modifier.fillMaxWidth(),
                editable = editable,
                suffix = vatSuffix,
            )
        }

        // Quantity: Enter adds a line here when prices are hidden.
        QuantityInput(
            value = line.quantityText,
            onValueChange = remember(viewModel, line) { { value: String -> viewModel.updateLine(line.id, quantityText = value) } },
            onCommit = commit,
            editable = editable,
            keyModifier = if (prices) Modifier else enterAdds,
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
                onValueChange = remember(viewModel, line) { { value: String -> viewModel.updateLine(line.id, unitPriceText = value) } },
                onCommit = commit,
                modifier = Modifier.width(cols.unitPrice),
                style = typography.body.copy(
                    color = colors.ink,
                    textAlign = TextAlign.End
                ).tabularNums(),
                editable = editable,
                suffix = " €",
                keyModifier = enterAdds,
            )
            // VAT as a select showing the rate number without the word "MwSt".
            Box(Modifier.width(cols.vat), contentAlignment = Alignment.CenterEnd) {
                // Only editable rows can open the rate menu. Read-only rows show the rate as plain
                // text.
                BasicText(
                    "${line.vatRatePercent} %",
                    Modifier.then(if (editable) Modifier.rdClickable(onClick = { vatOpen.value = true }) else Modifier),
                    style = typography.body.copy(
                        color = colors.text3,
                        textAlign = TextAlign.End
                    )
                )
                // The menu closes on dismiss and after a rate is picked.
                SalesPopupMenu(expanded = vatOpen.value, onDismiss = {
                    vatOpen.value =
                        false
                }, minWidth = 90.dp, alignEnd = true) {
                    // One entry per offered rate; the line's rate is marked selected.
                    VatMenu(line, viewModel, vatOpen)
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


private class SalesLineMenuContentRenderer(
    private val state: SalesLineMenuContentState,
) {
    @Composable
    fun ColumnScope.Render() {
        popupMenuContent()
    }

    @Composable
    private fun ColumnScope.popupMenuContent() {
        // Keyed on catalogOpen so the catalog is reread each time the menu opens or closes, and
        // articles created in the editor appear on the next opening.
        val items = remember(state.catalogOpen.value) { state.viewModel.catalogItems() }
        val navigator = koinInject<Navigator>()
        if (items.isEmpty()) {
            BasicText(
                text = "Noch keine Artikel angelegt.",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = RdTheme.typography.small.copy(color = RdTheme.colors.muted),
            )
        }
        for (item in items) {
            SalesMenuItem(
                text = item.name,
                onClick = {
                    state.catalogOpen.value = false
                    state.viewModel.addFromCatalog(item)
                },
                secondary = SalesFormat.unitPrice(item.netPrice),
            )
        }
        // Shown even when the catalog is empty, so the empty hint always has an action beneath it.
        SalesMenuItem(
            text = "+ Neuen Artikel anlegen",
            onClick = {
                state.catalogOpen.value = false
                navigator.push(Route.ItemEditor())
            },
        )
    }
}

private data class SalesLineMenuContentState(
    val viewModel: SalesEditorViewModel,
    val catalogOpen: MutableState<Boolean>,
)

private data class InlineFieldFocus(
    val wasFocused: MutableState<Boolean>,
    val onCommit: () -> Unit,
) {
    // Commits when the field loses focus, then records the new focus state.
    fun onFocusChanged(it: FocusState) {
        // Only a focused-to-unfocused change commits, so an unfocused event on a field that had no
        // recorded focus does nothing.
        if (wasFocused.value && !it.isFocused) {
            onCommit()
        }
        // Updated after the check, so the check compares against the previous focus state.
        wasFocused.value = it.isFocused
    }
}

private data class InlineFieldValue(
    val onValueChange: (String) -> Unit,
    val wrap: Boolean,
) {
    // Wrapping fields stay on one logical line: line breaks become spaces.
    fun onInput(it: String) {
        // Only "\n" is replaced, one for one: "a\nb" becomes "a b" at the same length.
        onValueChange(if (wrap) it.replace("\n", " ") else it)
    }
}

private data class QuantityInputFocus(
    val wasFocused: MutableState<Boolean>,
    val onCommit: () -> Unit,
) {
    // Commits when the field loses focus, then records the new focus state.
    fun onFocusChanged(it: FocusState) {
        if (wasFocused.value && !it.isFocused) {
            onCommit()
        }
        wasFocused.value = it.isFocused
    }
}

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
        prices && maxWidth < LineTableCompactBelow -> LineCols.Compact
        prices -> LineCols.Regular
        maxWidth < LineTableCompactBelow -> LineCols.CompactNoPrices
        else -> LineCols.RegularNoPrices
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

private fun updateQuantity(viewModel: SalesEditorViewModel, line: SalesEditorLineUi, it: String) = viewModel.updateLine(line.id, quantityText = it)

private fun updateUnitPrice(viewModel: SalesEditorViewModel, line: SalesEditorLineUi, it: String) = viewModel.updateLine(line.id, unitPriceText = it)

private fun chooseVat(viewModel: SalesEditorViewModel, line: SalesEditorLineUi, p: Int, vatOpen: MutableState<Boolean>) {
    // The menu closes on every pick, including the rate that is already selected.
    vatOpen.value = false
    viewModel.updateLine(line.id, vatRatePercent = p)
}

@Composable
private fun ColumnScope.VatMenu(line: SalesEditorLineUi, viewModel: SalesEditorViewModel, vatOpen: MutableState<Boolean>) {
    // The offered rates in menu order.
    VatChoices.forEach { p ->
        val label = "$p %"
        val selected = p == line.vatRatePercent
        // The click handler is remembered per view model, line and rate, so it is rebuilt when the
        // line changes.
        SalesMenuItem(label, remember(viewModel, line, p) { { chooseVat(viewModel, line, p, vatOpen) } }, selected = selected)
    }
}


// The table itself: header row, one LineRow per line, then the add actions and the totals. Wider
// than the card only on narrow cards, where it scrolls sideways.
@Composable
private fun CardBody(
    scroll: ScrollState,
    tableWidth: Dp,
    colors: RdColors,
    state: SalesEditorUiState,
    typography: RdTypography,
    cols: LineCols,
    prices: Boolean,
    viewModel: SalesEditorViewModel,
    editable: Boolean,
    catalogOpen: MutableState<Boolean>,
) {
    Column(Modifier.horizontalScroll(scroll).width(tableWidth)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(colors.subtle).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val headerStyle = typography.tableHeader.copy(color = colors.muted)
            val headerRight = headerStyle.copy(textAlign = TextAlign.End)
            BasicText(salesStrings.positionHeader, style = headerStyle, modifier = Modifier.width(36.dp))
            BasicText(salesStrings.descriptionHeader, style = headerStyle, modifier = Modifier.weight(1f))
            BasicText(salesStrings.quantityHeader, style = headerRight, modifier = Modifier.width(cols.quantity))
            BasicText(salesStrings.unitHeader, style = headerStyle, modifier = Modifier.width(cols.unit))
            // Price columns follow the same flag as the rows and the totals.
            if (prices) {
                BasicText(salesStrings.unitPriceHeader, style = headerRight, modifier = Modifier.width(cols.unitPrice))
                BasicText(salesStrings.vatHeader, style = headerRight, modifier = Modifier.width(cols.vat))
                BasicText(salesStrings.netHeader, style = headerRight, modifier = Modifier.width(cols.net))
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))
        state.lines.forEachIndexed { index, line ->
            // Enter in the last editable row appends a new line.
            LineRow(line, state, viewModel, editable = editable, addOnEnter = editable && index == state.lines.lastIndex)
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderRow))
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            if (editable) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DashedButton(salesStrings.addPositionLabel, onClick = viewModel::addLine)
                    Box {
                        DashedButton(salesStrings.addFromCatalogLabel, onClick = { catalogOpen.value = true }, icon = "inventory_2")
                        SalesPopupMenu(expanded = catalogOpen.value, onDismiss = { catalogOpen.value = false }, minWidth = 280.dp) {
                            with(SalesLineMenuContentRenderer(SalesLineMenuContentState(viewModel, catalogOpen))) { Render() }
                        }
                    }
                }
            } else {
                // Keeps the totals at the right edge when the add actions are hidden.
                Spacer(Modifier)
            }
            if (prices) Totals(state) else BasicText(salesStrings.positionsWithoutPricesLabel(state.lines.size), style = typography.small.copy(color = colors.muted))
        }
    }
}
