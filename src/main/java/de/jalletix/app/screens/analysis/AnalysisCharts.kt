package de.jalletix.app.screens.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import de.jalletix.app.screens.reporting.ChartScale
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums
import kotlin.math.abs
import kotlin.math.min

/**
 * The first two colours follow the theme, and the rest are fixed.
 */
@Composable
fun chartPalette(): List<Color> {
    val c = RdTheme.colors
    return listOf(
        c.accent,
        c.expensePink,
        Color(0xFF14A38B),
        Color(0xFFE59A1A),
        Color(0xFF3E8FD8),
        Color(0xFF8B5CF6),
        Color(0xFF9AA0A6),
    )
}

/**
 * Formats the magnitude and prefixes the typographic minus sign for negative amounts.
 */
fun axisLabel(cents: Long): String =
    if (cents < 0L) "\u2212" + ChartScale.label(-cents) else ChartScale.label(cents)

// A signed amount for the tooltip — negative ones carry the real minus sign.
private fun signedMoney(cents: Long): String =
    if (cents < 0L) "\u2212" + ReportFormat.money(-cents) else ReportFormat.money(cents)

// === Combo chart ===
@Composable
fun ComboChart(
    labels: List<String>,
    titles: List<String>,
    series: List<ChartSeries>,
    modifier: Modifier = Modifier,
    height: Dp = 230.dp,
    initialHover: Int? = null,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val measurer = rememberTextMeasurer()
    val n = labels.size
    // With no labels nothing is drawn. Every later step divides by n.
    if (n == 0) return

    // Null values are gaps and are ignored for the range. With no values at all, both ends fall
    // back to 0.
    val yMin = series.flatMap { it.values }.filterNotNull().minOrNull() ?: 0L
    val yMax = series.flatMap { it.values }.filterNotNull().maxOrNull() ?: 0L
    val axis = Axis.of(yMin, yMax)

    // initialHover is read only on first composition. Later changes come from the pointer.
    var hover by remember { mutableStateOf<Int?>(initialHover) }

    val axisLabelStyle = t.monoSmall.copy(color = c.textFaint, fontSize = 10.sp)
    val tickLabelStyle = t.small.copy(color = c.muted, fontSize = 10.5.sp)
    val bars = series.filter { it.kind == de.jalletix.app.screens.analysis.SeriesKind.BAR }
    val axisLabels = axis.ticks.map { tr(axisLabel(it)) }
    val translatedLabels = labels.map { tr(it) }

    Box(modifier.fillMaxWidth().height(height)) {
        val leftPad = 54.dp
        val bottomPad = 22.dp
        Canvas(
            Modifier.fillMaxSize().pointerInput(n) {
                awaitPointerEventScope {
                    val padLeftPx = leftPad.toPx()
                    while (true) {
                        val event = awaitPointerEvent()
                        val pos = event.changes.firstOrNull()?.position ?: continue
                        val plotW = size.width - padLeftPx
                        // Maps the pointer x to a band index. For a 654px-wide canvas, the 54px
                        // pad leaves plotW=600. With n=12 and x=304, that gives (250/600*12)=5.
                        // Past the right edge the index is clamped to n-1.
                        val idx = ((pos.x - padLeftPx) / plotW * n)
                            .toInt()
                            .coerceIn(0, n - 1)
                        // A pointer over the y-label gutter clears the hover instead of snapping
                        // to band 0.
                        hover = if (pos.x < padLeftPx) null else idx
                    }
                }
            }
        ) {
            val padLeftPx = leftPad.toPx()
            val padBottomPx = bottomPad.toPx()
            val plotTop = 8.dp.toPx()
            val plotBottom = size.height - padBottomPx
            val plotLeft = padLeftPx
            val plotRight = size.width
            val plotW = plotRight - plotLeft

            // gridlines + left y labels
            axis.ticks.forEachIndexed { ti, tick ->
                val y = (plotTop + (1 - (tick - axis.min).toDouble() / (axis.max - axis.min)) *
                    (plotBottom - plotTop)).toFloat()
                drawLine(c.border, Offset(plotLeft, y), Offset(plotRight, y), 1f)
                val m = measurer.measure(androidx.compose.ui.text.AnnotatedString(axisLabels[ti]), axisLabelStyle)
                drawText(
                    m,
                    topLeft =
                    androidx.compose.ui.geometry.Offset(plotLeft - m.size.width - 8.dp.toPx(), y - m.size.height / 2f)
                )
            }

            // Inverts the axis, because canvas y grows downward. axis.min lands on plotBottom and
            // axis.max on plotTop. A value halfway between them sits at the vertical middle of the
            // plot.
            fun yFor(v: Long): Float =
                (plotTop + (1 - (v - axis.min).toDouble() / (axis.max - axis.min)) * (plotBottom - plotTop)).toFloat()
            val zeroY = yFor(0L)

            val bandW = plotW / n
            // Bars are at most 20dp wide and never wider than half a band.
            val barW = min(20.dp.toPx(), bandW * 0.5f)

            // bars
            bars.forEachIndexed { si, s ->
                s.values.forEachIndexed { i, v ->
                    if (v == null) return@forEachIndexed
                    val groupCenter = plotLeft + (i + 0.5f) * bandW
                    // Centres the group of bars on the band. With two bar series, si=0 shifts left
                    // by half of (barW + 3dp) and si=1 shifts right by the same, leaving a 3dp gap
                    // between them. Only bar series count here, so line series take no slot.
                    val offset = (si - (bars.size - 1) / 2f) * (barW + 3.dp.toPx())
                    val x = groupCenter + offset - barW / 2f
                    val vy = yFor(v)
                    // Bars hang from the zero line. Positive values extend up and negative values
                    // extend down.
                    val top = minOf(vy, zeroY)
                    val h = abs(zeroY - vy)
                    // The height is floored at 1px so a zero value still shows as a thin mark.
                    drawRoundRect(
                        color = s.color,
                        topLeft = Offset(x, top),
                        size =
                        androidx.compose.ui.geometry.Size(
                            barW,
                            h.coerceAtLeast(1f)
                        ),
                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                    )
                }
            }

            // lines
            series.filter {
                it.kind == de.jalletix.app.screens.analysis
                    .SeriesKind.LINE
            }.forEach { s ->
                var prev: Offset? = null
                s.values.forEachIndexed { i, v ->
                    if (v == null) {
                        // A null breaks the line, so gaps are not bridged by a segment across the
                        // missing period.
                        prev = null
                        return@forEachIndexed
                    }
                    val p = Offset(plotLeft + (i + 0.5f) * bandW, yFor(v))
                    prev?.let {
                        drawLine(
                            s.color,
                            it,
                            p,
                            strokeWidth = 2.dp.toPx(),
                            cap = StrokeCap.Round
                        )
                    }
                    prev = p
                }
            }

            // hover plumbing
            hover?.let { h ->
                val cx = plotLeft + (h + 0.5f) * bandW
                drawLine(
                    c.ink.copy(alpha = 0.3f),
                    Offset(cx, plotTop),
                    Offset(cx, plotBottom),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect =
                    androidx.compose.ui.graphics.PathEffect.dashPathEffect(
                        floatArrayOf(
                            3.dp.toPx(),
                            3.dp.toPx()
                        )
                    ),
                )
            }

            // x labels, thinned
            val step = if (n <= 6) 1 else (n + 4) / 5
            // Thinning: up to six labels all show. Above that, step=(n+4)/5 rounds n/5 up, so at
            // most five labels appear. For n=12, step 3 shows indices 0, 3, 6 and 9.
            for (i in translatedLabels.indices) {
                if (i % step != 0) continue
                val cx = plotLeft + (i + 0.5f) * bandW
                val txt = translatedLabels[i].replace(Regex("^01\\\\."), "")
                val m = measurer.measure(androidx.compose.ui.text.AnnotatedString(txt), tickLabelStyle)
                drawText(
                    m,
                    topLeft =
                    androidx.compose.ui.geometry.Offset(
                        cx - m.size.width / 2f,
                        plotBottom + 6.dp.toPx()
                    )
                )
            }
        }

        // tooltip
        hover?.let { h ->
            val onRight = h < n / 2
            // The tooltip sits right of the hover line for the left half of the bands and left of
            // it otherwise. This keeps it over the plot.
            Column(
                Modifier.zIndex(2f).layout { measurable, constraints ->
                    val pw = constraints.maxWidth
                    val padPx = leftPad.toPx()
                    val plotW = pw - padPx
                    // This must match the Canvas band maths (plotLeft + (h+0.5)*bandW), or the
                    // tooltip drifts off the dashed hover line.
                    val cx = padPx + (h + 0.5f) / n * plotW
                    // Keep tw equal to width(190.dp) below, because the side choice and the clamp
                    // both rely on it.
                    val tw = 190.dp.roundToPx()
                    val x = if (onRight) cx + 8.dp.toPx() else cx - tw - 8.dp.toPx()
                    val placeable = measurable.measure(constraints)
                    layout(placeable.width, placeable.height) { placeable.place(x.toInt().coerceIn(0, pw - tw), 2) }
                }.width(190.dp).background(c.ink, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                BasicText(
                    titles.getOrElse(h) {
                        labels[h]
                    },
                    style =
                    t.small.copy(
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 11.5.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                    ),
                )
                // Series with no value at this index, whether null or out of range, get no tooltip
                // row.
                series.forEach { s ->
                    val v = s.values.getOrNull(h) ?: return@forEach
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(7.dp).background(s.color, RoundedCornerShape(2.dp)))
                        BasicText(s.label, Modifier.weight(1f), style = t.small.copy(color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f), fontSize = 11.sp), maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                        BasicText(signedMoney(v), style = t.small.copy(color = androidx.compose.ui.graphics.Color.White, fontSize = 11.sp).tabularNums(), softWrap = false)
                    }
                }
            }
        }
    }
}
