/*
 * Draws two Compose charts for amounts held in cents. One is a stacked bar whose segment widths
 * are each slice's share of the total, with a wrapping legend of swatch, label and formatted
 * value. The other is a gauge scaled to its largest limit: a faint forecast fill, the actual fill
 * drawn over it, and a vertical marker per limit. Both paint on a Canvas with colours from Theme.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.Theme
import de.jalletix.ui.theme.tabularNums

/**
 * Amount in cents plus the colour used for both the bar segment and the legend swatch.
 */
data class Slice(val label: String, val hint: String?, val cents: Long, val color: Color)

/** A horizontal stacked bar split into proportional segments, with a legend row per slice below. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SegmentBar(
    slices: List<Slice>,
    modifier: Modifier = Modifier,
    valueText: (Slice) -> String,
) {
    val c = Theme.colors; val t = Theme.type
    /**
     * Negative amounts count as zero, and the floor of 1 avoids dividing by zero for an empty or
     * all-zero list, which then draws no segments. Example: 300, -50, 100 gives total 400 and
     * widths of 75%, 0% and 25%.
     */
    val total = slices.sumOf { it.cents.coerceAtLeast(0) }.coerceAtLeast(1)
    Column(modifier) {
        // The clip rounds only the outer ends of the whole bar, not each segment.
        Canvas(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
            // Running left edge, so each segment starts where the previous one ended and together
            // they span the full width.
            var x = 0f
            slices.forEach { s ->
                val w = size.width * (s.cents.coerceAtLeast(0).toDouble() / total)
                drawRect(s.color, Offset(x, 0f), androidx.compose.ui.geometry.Size(w.toFloat(), size.height))
                x += w.toFloat()
            }
        }
        Spacer(Modifier.height(10.dp))
        FlowRow {
            slices.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.size(9.dp).background(s.color, RoundedCornerShape(2.dp)))
                    BasicText(s.label, style = t.small.copy(color = c.text2, fontSize = 12.sp))
                    // The caller formats the value text, so the legend makes no assumption about
                    // currency.
                    BasicText(valueText(s), style = t.small.copy(color = c.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium).tabularNums())
                }
            }
        }
    }
}

/**
 * A progress gauge with two fills (actual + fainter forecast) and a marker line for each limit.
 * A fill turns to the danger colour once it passes any of the limits.
 */
@Composable
fun LimitGauge(
    valueCents: Long,
    forecastCents: Long,
    limits: List<Pair<Long, String>>,
    modifier: Modifier = Modifier,
    color: Color = Theme.colors.info,
) {
    val c = Theme.colors
    val danger = c.danger
    // The largest limit maps to full width; with no limits the scale falls back to 10 cents.
    // Example: limits 500 and 1000 with value 750 puts the fill at 75% and markers at 50% and
    // 100%.
    val maxScale = (limits.maxOfOrNull { it.first } ?: 10L)
    var widthPx by remember { mutableStateOf(0) }
    Canvas(
        modifier
            .fillMaxWidth()
            .height(12.dp)
            .onSizeChanged { widthPx = it.width },
    ) {
        val w = size.width.toFloat()
        val h = size.height
        // track
        drawRoundRect(c.progressTrack, Offset.Zero, size, CornerRadius(5.dp.toPx()))
        // forecast (fainter, behind)
        val fw = (w.toDouble() * forecastCents / maxScale).toFloat().coerceAtMost(w)
        // The forecast is drawn first so the opaque actual fill covers it, leaving only the part
        // beyond the actual visible. Widths are clamped to the track. A fill turns to danger only
        // when it strictly exceeds a limit, so equalling a limit keeps the normal colour.
        drawRoundRect((if (limits.any { forecastCents > it.first }) danger else color).copy(alpha = 0.22f),
            Offset.Zero, androidx.compose.ui.geometry.Size(fw, h), CornerRadius(5.dp.toPx()))
        // actual
        val vw = (w.toDouble() * valueCents / maxScale).toFloat().coerceAtMost(w)
        drawRoundRect(if (limits.any { valueCents > it.first }) danger else color,
            Offset.Zero, androidx.compose.ui.geometry.Size(vw, h), CornerRadius(5.dp.toPx()))
        // markers, reaching a little above and below the bar
        limits.forEach { (lim, _) ->
            val x = (w.toDouble() * lim / maxScale).toFloat()
            // A limit equal to the scale lands on the right edge; the line is 3dp taller than the
            // bar at the top and bottom.
            drawLine(c.ink, Offset(x, -3.dp.toPx()), Offset(x, h + 3.dp.toPx()), 2.dp.toPx())
        }
    }
}
