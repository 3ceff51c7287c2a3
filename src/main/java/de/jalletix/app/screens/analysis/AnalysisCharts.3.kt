package de.jalletix.app.screens.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.reporting.proportionalCents
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums
import kotlin.ranges.coerceAtLeast

/* ─────────────────────────────── Charts ─────────────────────────────── */

/** Donut with hover-highlight, und Legende with hover-Sync. */
@Composable
internal fun DonutChart(
    slices: List<Slice>,
    centerLabel: String,
    modifier: Modifier = Modifier,
    maxSlices: Int = 6,
    diameter: Dp = 150.dp,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Zero and negative amounts are dropped because they would give empty or backward arcs.
    val positive = slices.filter { it.cents > 0 }
    // Beyond maxSlices, the tail is folded into a single "Sonstige" slice.
    val shown = if (positive.size <= maxSlices) positive else {
        // Keep maxSlices - 1 and fold the rest, so exactly maxSlices slices show. With 9 positive
        // slices and maxSlices 6, 5 stay and 4 become "Sonstige" with detail "4 weitere".
        val rest = positive.drop(maxSlices - 1)
        positive.take(maxSlices - 1) + Slice("Sonstige", rest.sumOf { it.cents }, Color(0xFF9AA0A6), "${rest.size} weitere")
    }
    // All shown amounts are positive, so total is zero only when shown is empty, and then the draw
    // loop and legend never run.
    val total = shown.sumOf { it.cents }
    val hover = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Int?>(null) }

    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(diameter), contentAlignment = Alignment.Center) {
            // Hover is read inside the draw lambda, so a hover change redraws without rebuilding
            // this lambda.
            val drawDonut = androidx.compose.runtime.remember<DrawScope.() -> Unit>(total, c, shown) {
                {
                    val stroke = 18.dp.toPx()
                    // Subtract the stroke because it is centred on the arc path, so half its width
                    // would otherwise spill past the canvas.
                    val radius = (size.minDimension - stroke) / 2f
                    val box = androidx.compose.ui.geometry.Size(radius * 2, radius * 2)
                    val tl = Offset((size.width - box.width) / 2f, (size.height - box.height) / 2f)
                    // -90° starts the first slice at twelve o'clock.
                    var start = -90f
                    shown.forEachIndexed { i, s ->
                        val sweep = 360f * s.cents / total
                        // The gap is capped at 30% of the sweep so thin slices stay visible, e.g.
                        // a 3° slice gets 0.9°. A single slice gets no gap and draws a full ring.
                        val gap = if (shown.size > 1) minOf(1.5f, sweep * 0.3f) else 0f
                        drawArc(
                            color = if (hover.value == null || hover.value == i) s.color else s.color.copy(alpha = 0.55f),
                            startAngle = start + gap / 2, sweepAngle = sweep - gap, useCenter = false,
                            topLeft = tl, size = box, style = Stroke(width = stroke, cap = StrokeCap.Butt)
                        )
                        start += sweep
                    }
                }
            }
            Canvas(Modifier.fillMaxSize(), onDraw = drawDonut)
            // getOrNull guards a hover index left over after shown has shrunk.
            val h = hover.value?.let { shown.getOrNull(it) }
            Column(
                Modifier.widthIn(max = diameter - 50.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    h?.let { ReportFormat.tenthsPercent(proportionalCents(it.cents, 1000, total.coerceAtLeast(1))) } ?: ReportFormat.money(total),
                    style = t.body.copy(color = c.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold).tabularNums(),
                    softWrap = false
                )
                BasicText(h?.label ?: centerLabel, style = t.caption.copy(color = c.muted), overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            shown.forEachIndexed { i, s ->
                val interaction = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
                val isHovered by interaction.collectIsHoveredAsState()
                androidx.compose.runtime.LaunchedEffect(isHovered) {
                    // Clear only if this row still holds the hover, so leaving row A after
                    // entering row B keeps B highlighted.
                    if (isHovered) hover.value = i else if (hover.value == i) hover.value = null
                }
                Row(
                    Modifier.fillMaxWidth()
                        .hoverable(interaction)
                        .background(if (hover.value == i) c.hoverRow else Color.Transparent, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box(Modifier.size(9.dp).background(s.color, RoundedCornerShape(2.dp)))
                    Column(Modifier.weight(1f)) {
                        BasicText(s.label, style = t.small.copy(color = c.ink, fontSize = 12.5.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        s.detail?.let { BasicText(it, style = t.caption.copy(color = c.muted), maxLines = 1) }
                    }
                    BasicText(ReportFormat.money(s.cents), style = t.small.copy(color = c.text2, fontSize = 12.sp).tabularNums(), softWrap = false)
                    BasicText(
                        ReportFormat.tenthsPercent(proportionalCents(s.cents, 1000, total.coerceAtLeast(1))),
                        style = t.small.copy(color = c.muted, fontSize = 12.sp).tabularNums(), modifier = Modifier.width(48.dp),
                        softWrap = false
                    )
                }
            }
        }
    }
}
