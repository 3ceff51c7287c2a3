package de.jalletix.app.screens.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Legend entries shown inside the FlowRow of SeriesLegend: a swatch per series kind plus its label.
@Composable
@ExperimentalLayoutApi
private fun FlowRowScope.legendContent(
    series: List<ChartSeries>,
    typography: RdTypography,
    colors: RdColors,
) {
    series.forEach { s ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Canvas(Modifier.size(14.dp, 9.dp)) {
                if (s.kind == SeriesKind.BAR) {
                    // The 2.5dp offset centres the 9dp square in the 14dp swatch: (14 - 9) / 2.
                    drawRoundRect(s.color, topLeft = Offset(2.5f.dp.toPx(), 0f), size = Size(9.dp.toPx(), 9.dp.toPx()), cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()))
                } else {
                    val y = size.height / 2
                    drawLine(s.color, Offset(0f, y), Offset(size.width, y), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
                        pathEffect = if (s.kind == SeriesKind.DASHED_LINE) PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.5f.dp.toPx())) else null)
                }
            }
            BasicText(text = s.label, style = typography.small.copy(color = colors.text2, fontSize = 12.sp))
        }
    }
}

// Places the element beside slot h (to its right or left), clamped to the available width.
private fun placeComboBar(leftPad: Dp, constraints: Constraints, n: Int, onRight: Boolean, h: Int, p: Placeable, placementScope: Placeable.PlacementScope) {
    val left = placementScope.run { leftPad.roundToPx() }
    // Slots split the width right of leftPad evenly across n.
    val slotPx = (constraints.maxWidth - left).toFloat() / n
    val gap = placementScope.run { 6.dp.roundToPx() }
    // Example: maxWidth 400px, left 40px, n = 4 gives slotPx 90. For h = 1 on the right, x = 40 +
    // 180 + gap; on the left, x = 40 + 90 - gap - p.width.
    val x = if (onRight) left + slotPx * (h + 1) + gap else left + slotPx * h - gap - p.width
    // Clamp into [0, maxWidth - p.width]. coerceAtLeast(0) keeps the upper bound from going
    // negative when the element is wider than maxWidth, because coerceIn throws if its max is
    // below its min.
    val cx = x.toInt().coerceIn(0, (constraints.maxWidth - p.width).coerceAtLeast(0))
    placementScope.run { p.place(cx, 4.dp.roundToPx()) }
}

private fun measureComboBar(leftPad: Dp, n: Int, onRight: Boolean, h: Int, measureScope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
    // Zero minimums let the element keep its own size instead of being stretched to the incoming
    // minimum.
    val p = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    return measureScope.layout(p.width, p.height) { placeComboBar(leftPad, constraints, n, onRight, h, p, this) }
}
