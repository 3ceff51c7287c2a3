/*
 * Renders the sales line table inside a card: a header row, one row per line in state, then the
 * add buttons and either totals or a line count. Theme, typography and the wide-layout flag come
 * from composition locals, and edits go to the view model. Price columns and totals show only when
 * the state shows amounts. On non-wide layouts the table gets a fixed minimum width and scrolls
 * sideways. The catalog menu is opened and closed through a local remembered flag, and picking an
 * entry closes it before inserting a line built from the template.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.DashedButton
import de.jalletix.ui.i18n.BasicText

@Composable
fun SalesLineTableCard(
    state: SalesEditorUiState,
    viewModel: SalesEditorViewModel,
    editable: Boolean,
) {
    val colors = LocalColors.current
    val typography = LocalTypography.current
    // This flag controls both the three price header columns and whether the footer shows totals
    // or only a count.
    val prices = state.showsAmounts
    val cols = lineCols()
    val scroll = rememberScrollState()
    // Menu visibility is kept only in this composable, not in the UI state, so it survives
    // recomposition but resets when the card leaves the composition.
    var catalogOpen by remember { mutableStateOf(false) }

    // On narrow layouts the table keeps a minimum width and scrolls sideways.
    val wide = LocalWideLayout.current
    val scrollable = !wide
    // On wide layouts this value is never applied, because the column modifier below uses
    // fillMaxWidth instead.
    val tableWidth = if (scrollable) MOBILE_TABLE_MIN_WIDTH else Dp.Unspecified

    Card {
        // With horizontalScroll before width, the content keeps MOBILE_TABLE_MIN_WIDTH even when
        // the screen is narrower, and the user scrolls to reach the clipped part.
        Column(
            modifier = if (scrollable) Modifier.horizontalScroll(scroll).width(tableWidth) else Modifier.fillMaxWidth(),
        ) {
            // Column header
            Row(
                modifier = Modifier.fillMaxWidth().background(colors.subtle).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header style is derived from tableHeader with muted color, 11.5sp size and
                // medium weight. headerRight only adds end alignment for numeric columns.
                val headerStyle = typography.tableHeader.copy(color = colors.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                val headerRight = headerStyle.copy(textAlign = TextAlign.End)
                BasicText(salesStrings.positionHeader, style = headerStyle, modifier = Modifier.width(36.dp))
                // The weighted description column takes whatever width the fixed-width columns
                // leave over.
                BasicText(salesStrings.descriptionHeader, style = headerStyle, modifier = Modifier.weight(1f))
                BasicText(salesStrings.quantityHeader, style = headerRight, modifier = Modifier.width(cols.quantity))
                BasicText(salesStrings.unitHeader, style = headerStyle, modifier = Modifier.width(cols.unit))
                // When amounts are hidden, these columns are left out entirely rather than kept
                // blank.
                if (prices) {
                    BasicText(salesStrings.unitPriceHeader, style = headerRight, modifier = Modifier.width(cols.unitPrice))
                    BasicText(salesStrings.vatHeader, style = headerRight, modifier = Modifier.width(cols.vat))
                    BasicText(salesStrings.netHeader, style = headerRight, modifier = Modifier.width(cols.net))
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))

            // Rows
            state.lines.forEachIndexed { index, line ->
                val isLast = index == state.lines.lastIndex
                // Only the last row, and only when editable, gets addOnEnter set. With three lines
                // that is index 2, and index 0 and 1 get false.
                LineRow(line, state, viewModel, editable = editable, addOnEnter = editable && isLast)
                // A divider follows every row, including the last one, so the footer is always
                // separated.
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderRow))
            }

            // Add actions + totals
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                if (editable) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        DashedButton(salesStrings.addPositionLabel, onClick = viewModel::addLine)
                        Box {
                            // Clicking only sets the flag, and the menu below reads it as its
                            // expanded state.
                            DashedButton(salesStrings.addFromCatalogLabel, onClick = { catalogOpen = true }, icon = "inventory_2")
                            SalesPopupMenu(
                                expanded = catalogOpen,
                                onDismiss = { catalogOpen = false },
                                width = 280.dp,
                            ) {
                                // The service group header is built via item with group set, while
                                // the goods header below uses group(). Both lists insert lines the
                                // same way.
                                item(salesStrings.serviceProductsGroup, group = true)
                                for (tpl in SAMPLE_CATALOG) {
                                    // The menu closes before insertion. The integer-like VAT rate
                                    // is widened to Double, and the template itself is passed
                                    // along with its fields.
                                    item(text = tpl.name, meta = fmtCurrencyDe(tpl.price), onClick = {
                                        catalogOpen = false
                                        viewModel.insertLineFromTemplate(
                                            tpl.name,
                                            tpl.unit,
                                            tpl.price,
                                            tpl.vatRate.toDouble(),
                                            tpl,
                                        )
                                    })
                                }
                                divider()
                                group(salesStrings.goodsGroup)
                                for (tpl in GOODS_CATALOG) {
                                    item(tpl.name, fmtCurrencyDe(tpl.price)) {
                                        catalogOpen = false
                                        viewModel.insertLineFromTemplate(
                                            tpl.name,
                                            tpl.unit,
                                            tpl.price,
                                            tpl.vatRate.toDouble(),
                                            tpl,
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // In read-only mode this empty spacer keeps SpaceBetween pushing the totals or
                    // count to the right edge.
                    Spacer(Modifier)
                }
                // Without prices, the label gets the line count, so four lines call
                // positionsWithoutPricesLabel(4).
                if (prices) Totals(state) else BasicText(salesStrings.positionsWithoutPricesLabel(state.lines.size), style = typography.small.copy(color = colors.muted))
            }
        }
    }
}
