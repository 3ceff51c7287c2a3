package de.jalletix.app.screens.analysis

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdColors
import kotlin.math.min

// Paints the combo chart: grid ticks with y labels, hover highlight, grouped bars,
// lines and areas with their points, and the x labels.
private fun DrawScope.drawComboChartContent(
    leftPad: Dp,
    bottomPad: Dp,
    n: Int,
    axis: Axis,
    bars: List<ChartSeries>,
    series: List<ChartSeries>,
    translatedLabels: List<String>,
    colors: RdColors,
    measurer: TextMeasurer,
    axisLabels: List<String>,
    axisStyle: TextStyle,
    hoverState: MutableState<Int?>,
    labelStyle: TextStyle
) {
    val leftP = leftPad.toPx()
    val bottomP = bottomPad.toPx()
    val plotH = size.height - bottomP
    val slot = (size.width - leftP) / n

    // grid and y-axis labels
    axis.ticks.forEachIndexed { i, tick ->
        val y = comboChartValueY(plotH, axis, tick)
        drawRect(
            if (tick == 0L) colors.borderControl else colors.progressTrack,
            Offset(leftP, y), Size(size.width - leftP, 1.dp.toPx())
        )
        val yLabel = axisLabels[i]
        val lay = measurer.measure(yLabel, axisStyle)
        drawText(lay, topLeft = Offset(leftP - 8.dp.toPx() - lay.size.width, y - lay.size.height / 2f))
    }

    val hovered = hoverState.value
    if (hovered != null) {
        drawRect(colors.accent.copy(alpha = 0.06f), Offset(leftP + hovered * slot, 0f), Size(slot, plotH))
    }

    // bars (grouped)
    val groupW = min(slot * 0.72f, bars.size * 20.dp.toPx())
    val barGap = if (bars.size > 1) 2.dp.toPx() else 0f
    // Width left for the bars after the gaps, split evenly. With no bars this is 0, which avoids
    // dividing by zero. Example: groupW 60px, 3 bars, 2px gaps gives (60 - 4) / 3 ≈ 18.7px.
    val barW = if (bars.isEmpty()) 0f else (groupW - barGap * (bars.size - 1)) / bars.size
    val zeroY = comboChartValueY(plotH, axis, 0L)

    for (i in 0 until n) {
        val groupX = leftP + i * slot + (slot - groupW) / 2
        bars.forEachIndexed { bi, s ->
            val v = s.values.getOrNull(i) ?: return@forEachIndexed
            // Zero values draw no bar at all, which leaves a gap in the group.
            if (v == 0L) return@forEachIndexed
            val y = comboChartValueY(plotH, axis, v)
            val x = groupX + bi * (barW + barGap)
            // Measuring from the zero line lets negative values hang below it. The height is at
            // least 1px, so tiny values stay visible.
            val top = min(y, zeroY)
            val h = kotlin.math.abs(zeroY - y).coerceAtLeast(1f)
            drawRoundRect(
                s.color,
                topLeft = Offset(x, top),
                size = Size(barW, h),
                cornerRadius = CornerRadius(min(2.5.dp.toPx(), h / 2)),
            )
        }
    }

    // lines + areas
    series.filter { it.kind != SeriesKind.BAR }.forEach { s ->
        val pts = (0 until n).mapNotNull { i ->
            val v = s.values.getOrNull(i) ?: return@mapNotNull null
            // Points sit at slot centers, which line up with the centers of the bar groups.
            val x = leftP + i * slot + slot / 2
            val y = comboChartValueY(plotH, axis, v)
            Offset(x, y)
        }
        if (pts.isEmpty()) return@forEach
        val path = Path().apply { pts.forEachIndexed { j, p -> if (j == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
        // An area needs at least two points. It closes down to the zero line, not the plot bottom.
        if (s.kind == SeriesKind.AREA && pts.size > 1) {
            val area = Path().apply {
                addPath(path); lineTo(pts.last().x, zeroY); lineTo(pts.first().x, zeroY); close()
            }
            // The fill is drawn before the stroke, so the line stays on top.
            drawPath(area, s.color.copy(alpha = 0.12f))
        }
        drawPath(
            path, s.color,
            style = Stroke(
                width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = if (s.kind == SeriesKind.DASHED_LINE)
                    PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())) else null,
            )
        )
        if (s.kind != SeriesKind.DASHED_LINE) {
            pts.forEach { p ->
                drawCircle(colors.surface, 3.5.dp.toPx(), p)
                drawCircle(s.color, 3.5.dp.toPx(), p, style = Stroke(1.6.dp.toPx()))
            }
        }
    }

    // x labels
    val step = if (slot < 40.dp.toPx()) 2 else 1
    // When slots are narrower than 40dp, only every second label is drawn so labels don't overlap.
    translatedLabels.forEachIndexed { i, l ->
        if (i % step == 0) {
            val lay = measurer.measure(l, labelStyle)
            drawText(lay, topLeft = Offset(leftP + i * slot + (slot - lay.size.width) / 2, plotH + 6.dp.toPx()))
        }
    }
}
