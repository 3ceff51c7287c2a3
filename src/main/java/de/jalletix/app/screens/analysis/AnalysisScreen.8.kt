package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.AnalysisData

// Content slots that pass each analysis card its data.
@Composable
private fun customersSlot(d: AnalysisData, modifier: Modifier) = CustomersCard(d, modifier)

@Composable
private fun paymentSlot(d: AnalysisData, modifier: Modifier) = PaymentCard(d, modifier)

@Composable
private fun taxTypeSlot(d: AnalysisData, modifier: Modifier) = TaxTypeCard(d, modifier)

@Composable
private fun suppliersSlot(d: AnalysisData, modifier: Modifier) = SuppliersCard(d, modifier)

@Composable
private fun quotesSlot(d: AnalysisData, modifier: Modifier) = QuotesCard(d, modifier)

@Composable
private fun glossarySlot(modifier: Modifier, d: AnalysisData) = GlossaryCard(modifier, d.kpis.includesVat)

/** Two half-width cards side by side that share the row height. Each card is measured at its
 *  natural (wrap-content) height first, then both are re-measured at the larger height, so the
 *  shorter card stretches to match. */
private fun SubcomposeMeasureScope.twoCardsMeasure(
    left: @Composable (Modifier) -> Unit,
    right: @Composable (Modifier) -> Unit,
    constraints: Constraints,
): MeasureResult {
    val gap = 12.dp.roundToPx()
    // Integer halving: maxWidth 400px with a 12px gap gives 194px per card. An odd remainder pixel
    // stays unused.
    val w = (constraints.maxWidth - gap) / 2
    val free = Constraints(minWidth = w, maxWidth = w)
    // Probe pass at fixed width with open height, only to learn each card's natural height. These
    // placeables are never placed.
    val probe = subcompose("measure") { left(Modifier); right(Modifier) }.map { it.measure(free) }
    // Throws NoSuchElementException if the slots emit nothing.
    val h = probe.maxOf { it.height }
    val fixed = Constraints.fixed(w, h)
    // Separate slot id from the probe, so the stretched cards get their own composition.
    val placed = subcompose("place") { left(Modifier.fillMaxHeight()); right(Modifier.fillMaxHeight()) }.map { it.measure(fixed) }
    return layout(constraints.maxWidth, h) {
        placed.getOrNull(0)?.let { it.place(0, 0) }
        placed.getOrNull(1)?.let { it.place(w + gap, 0) }
    }
}
