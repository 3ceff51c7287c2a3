package de.jalletix.app.screens.analysis

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.theme.RdColors

private fun drawDonutSegments(slices: List<Slice>, total: Long, colors: RdColors, hover: MutableState<Int?>, c: DrawScope) {
    val stroke = with(c) { 20.dp.toPx() }
    // Half the stroke keeps the ring inside the canvas, since a stroke is centred on the arc path.
    // The extra 3dp is half of the 6dp a hovered segment grows by.
    val pad = stroke / 2 + with(c) { 3.dp.toPx() }
    val diameter = c.size.width - pad * 2
    val arcSize = Size(diameter, c.size.height - pad * 2)

    // With no total there is nothing to divide by, so only the empty track is drawn.
    if (total <= 0L) {
        c.drawArc(
            color = colors.progressTrack,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(pad, pad),
            size = arcSize,
            style = Stroke(width = stroke),
        )
        return
    }

    val hovered = hover.value
    // Start at the top of the ring
    var currentAngle = -90f
    slices.forEachIndexed { i, row ->
        val sweep = 360f * row.cents / total
        val active = hovered == i
        val sw = if (active) stroke + with(c) { 6.dp.toPx() } else stroke
        val alpha = if (hovered == null) 1f else if (active) 1f else 0.35f

        // Each arc is drawn 1.2° short to leave a gap, but never under 0.6°, so tiny slices stay
        // visible.
        c.drawArc(
            color = row.color.copy(alpha = alpha),
            startAngle = currentAngle,
            sweepAngle = (sweep - 1.2f).coerceAtLeast(0.6f),
            useCenter = false,
            topLeft = Offset(pad, pad),
            size = arcSize,
            style = Stroke(width = sw),
        )
        // This advances by the full sweep, not the shortened one, so gaps don't accumulate and the
        // ring closes.
        currentAngle += sweep
    }
}

private fun DrawScope.drawBarBaseline(colors: RdColors) {
    drawLine(
        color = colors.ink,
        start = Offset(0f, 0f),
        end = Offset(0f, size.height),
        strokeWidth = 1.5f.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
    )
}

private fun DrawScope.drawHorizontalBar(colors: RdColors, row: HBar, maxValue: Long, marker: Pair<Long, String>?) {
    val radius = CornerRadius(3.dp.toPx())

    drawRoundRect(color = colors.progressTrack, topLeft = Offset.Zero, size = size, cornerRadius = radius)

    val barWidth = (size.width.toDouble() * row.value / maxValue).toFloat()
    // Any nonzero value keeps at least 2px of fill. Zero draws no fill.
    val minForFill = if (row.value > 0) minOf(2f, size.width) else 0f
    val fillWidth = barWidth.coerceIn(minForFill, size.width)

    drawRoundRect(
        color = row.color,
        topLeft = Offset.Zero,
        size = Size(fillWidth, size.height),
        cornerRadius = radius,
    )

    marker?.let { (m, _) ->
        val markerX = (size.width.toDouble() * m / maxValue).toFloat()
        drawLine(
            color = colors.ink,
            start = Offset(markerX, -2f),
            end = Offset(markerX, size.height + 2f),
            strokeWidth = 1.5f.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
        )
    }
}

private fun Slice.toMoneyLabel(): String = ReportFormat.money(cents)
