/*
 * Draws the analysis screen's charts in Compose. They are a combined bar, line and area chart with
 * a hover tooltip, a series legend, a donut with a linked legend, horizontal bars with an optional
 * marker, a proportional segment bar, and a limit gauge. Each composable reads colors and
 * typography from RdTheme and passes them, with its data, to private DrawScope helpers that turn
 * cents into pixels. Hover state lives in a remembered MutableState. Pointer or hover handlers
 * write it, and the next draw pass and recomposition read it. Amounts go through ReportFormat, and
 * axis ticks come from Axis and ChartScale.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import de.jalletix.app.screens.reporting.ChartScale
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.reporting.proportionalCents
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.tabularNums
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Returns seven colors: the theme's accent and expensePink first, then five fixed colors, so
 * callers get the same order for series or slices by index.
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
 * Formats an axis value by labelling its absolute value and adding the typographic minus sign for
 * negatives, so -150000 cents becomes the minus sign followed by ChartScale.label(150000).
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
    tips: List<String>,
    series: List<ChartSeries>,
    modifier: Modifier = Modifier,
    height: Dp = 230.dp,
    hover: Int? = null,
) {
    // The colors and typography read here are handed down to the draw helper, which cannot read
    // composition locals itself.
    val c = RdTheme.colors
    val t = RdTheme.typography
    val measurer = rememberTextMeasurer()
    // Every later division by n assumes at least one label, so an empty chart returns before
    // anything is measured or drawn.
    val n = labels.size
    if (n == 0) return

    // Both bounds fall back to 0 when no series has a non-null value, so Axis.of still gets
    // numbers.
    val yMin = series.flatMap { it.values }.filterNotNull().minOrNull() ?: 0L
    val yMax = series.flatMap { it.values }.filterNotNull().maxOrNull() ?: 0L
    // Ticks, axis.top and axis.span from this Axis drive grid lines, y labels and every
    // value-to-pixel mapping in drawComboChartContent.
    val axis = Axis.of(yMin, yMax)

    // hover is read only on first composition. Later changes come from the pointer.
    val hoverState = remember { mutableStateOf<Int?>(hover) }
    // The delegate and the raw hoverState point to the same state: the pointer loop writes through
    // hovered, and the canvas reads hoverState.value while drawing.
    var hovered by hoverState

    val axisLabelStyle = t.monoSmall.copy(color = c.textFaint, fontSize = 10.sp)
    val tickLabelStyle = t.small.copy(color = c.muted, fontSize = 10.5.sp)
    // Only BAR series are grouped side by side per band; every other kind is drawn later as a line
    // or area over them.
    val bars = series.filter { it.kind == de.jalletix.app.screens.analysis.SeriesKind.BAR }
    val axisLabels = axis.ticks.map { tr(axisLabel(it)) }
    val translatedLabels = labels.map { tr(it) }

    // Canvas and tooltip share this Box, so the tooltip is laid out in the same coordinates as the
    // plot.
    Box(modifier.fillMaxWidth().height(height)) {
        val leftPad = 54.dp
        val bottomPad = 22.dp
        Canvas(
            Modifier.fillMaxSize().pointerInput(n) {
                // Keyed on n, the handler restarts when the band count changes, so the loop never
                // divides by a stale n.
                awaitPointerEventScope {
                    val padLeftPx = leftPad.toPx()
                    // The loop runs until the pointer input is cancelled; events are read but not
                    // consumed.
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events with no pointer change are skipped, and the previous hover stays
                        // as it was.
                        val pos = event.changes.firstOrNull()?.position ?: continue
                        // The size is read on every event, so a resized canvas maps correctly
                        // without restarting the handler.
                        val plotW = size.width - padLeftPx
                        // Maps the pointer x to a band index. For a 654px-wide canvas, the 54px
                        // pad leaves plotW=600. With n=12 and x=304, that gives (250/600*12)=5.
                        val idx = ((pos.x - padLeftPx) / plotW * n)
                            .toInt()
                            .coerceIn(0, n - 1)
                        // A pointer over the y-label gutter or outside the canvas, as when it
                        // leaves, clears the hover instead of snapping to band 0 or n-1.
                        hovered = if (pos.x < padLeftPx || pos.x >= size.width || pos.y < 0f || pos.y >= size.height) null else idx
                    }
                }
            }
        ) {
            // Drawing is delegated, with the hover state itself passed in, so the highlight band
            // follows hover changes.
            drawComboChartContent(leftPad, bottomPad, n, axis, bars, series, translatedLabels, c, measurer, axisLabels, axisLabelStyle, hoverState, tickLabelStyle)
        }

        // tooltip
        hovered?.let { h ->
            val onRight = h < n / 2
            // zIndex 2 lifts the tooltip above the Canvas; the custom layout places it beside the
            // hovered band instead of at the Box origin.
            Column(
                Modifier.zIndex(2f).layout { measurable, constraints ->
                    val pw = constraints.maxWidth
                    // The same 54dp left pad as the canvas keeps the tooltip's band centre in line
                    // with the drawn band.
                    val padPx = leftPad.toPx()
                    val plotW = pw - padPx
                    // Band centre: for pw=654px, a 54px pad, n=12 and h=5, plotW is 600, so cx =
                    // 54 + 5.5/12*600 = 329px.
                    val cx = padPx + (h + 0.5f) / n * plotW
                    val tw = 190.dp.roundToPx()
                    // Bands in the left half (h < n/2, so h=5 of 12) open the tooltip 8dp to the
                    // right of the centre; the others open it so its right edge ends 8dp left of
                    // the centre.
                    val x = if (onRight) cx + 8.dp.toPx() else cx - tw - 8.dp.toPx()
                    val placeable = measurable.measure(constraints)
                    // The x position is clamped to [0, pw - 190dp] so the tooltip never leaves the
                    // chart, and it sits 2px below the top.
                    layout(placeable.width, placeable.height) { placeable.place(x.toInt().coerceIn(0, (pw - tw).coerceAtLeast(0)), 2) }
                }.width(190.dp).background(c.ink, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The heading uses tips[h] when present; shorter tip lists fall back to the
                // untranslated label at h.
                BasicText(
                    tips.getOrElse(h) {
                        labels[h]
                    },
                    style =
                    t.small.copy(
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 11.5.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                    ),
                )
                // One row per series. Series with no value at h are left out, so the tooltip only
                // lists what is drawn at that band.
                series.forEach { s ->
                    val v = s.values.getOrNull(h) ?: return@forEach
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A small swatch in the series color ties each row to its bar or line.
                        Box(Modifier.size(7.dp).background(s.color, RoundedCornerShape(2.dp)))
                        // The weight lets the label take the leftover width and end in an
                        // ellipsis, leaving room for the amount.
                        BasicText(s.label, Modifier.weight(1f), style = t.small.copy(color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f), fontSize = 11.sp), maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                        // Amounts keep their sign via signedMoney, and tabular digits keep the
                        // figures aligned across rows.
                        BasicText(signedMoney(v), style = t.small.copy(color = androidx.compose.ui.graphics.Color.White, fontSize = 11.sp).tabularNums(), softWrap = false)
                    }
                }
            }
        }
    }
}

// Draws the legend of the chart series as a wrapping row of entries,
// using the theme colors and typography.
@Composable
@OptIn(ExperimentalLayoutApi::class)
fun SeriesLegend(series: List<ChartSeries>, modifier: Modifier = Modifier) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Entries flow onto further lines when the row is too narrow, with 14dp between entries
        // and 4dp between lines.
        legendContent(series, typography, colors)
    }
}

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
    // Theme values are read once here and captured by the draw lambda and the legend rows below.
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Zero and negative slices are dropped before anything else, so they appear neither in the
    // ring nor in the legend.
    val positive = slices.filter { it.cents > 0 }
    // Beyond maxSlices, the tail is folded into a single "Sonstige" slice.
    val shown = if (positive.size <= maxSlices) positive else {
        // With 8 positive slices and maxSlices=6, the first 5 stay and the remaining 3 are summed
        // into one slice whose detail reads "3 weitere", giving 6 entries.
        val rest = positive.drop(maxSlices - 1)
        positive.take(maxSlices - 1) + Slice("Sonstige", rest.sumOf { it.cents }, Color(0xFF9AA0A6), "${rest.size} weitere")
    }
    // The total covers only the shown slices, including the folded one, so the sweeps add up to
    // the full circle.
    val total = shown.sumOf { it.cents }
    // Index into shown of the hovered legend row, or null; the ring, the centre text and the row
    // backgrounds all read it.
    val hover = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Int?>(null) }

    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(diameter), contentAlignment = Alignment.Center) {
            // The lambda is remembered per total, colors and slice list; it reads hover.value
            // while drawing, so a hover change only redraws and does not rebuild the lambda.
            val drawDonut = androidx.compose.runtime.remember<DrawScope.() -> Unit>(total, c, shown) {
                {
                    // Half of the 18dp stroke is taken off each side, so the ring's outer edge
                    // touches the smaller side of the box.
                    val stroke = 18.dp.toPx()
                    val radius = (size.minDimension - stroke) / 2f
                    val box = androidx.compose.ui.geometry.Size(radius * 2, radius * 2)
                    val tl = Offset((size.width - box.width) / 2f, (size.height - box.height) / 2f)
                    // -90 degrees starts the first slice at twelve o'clock, and slices then run
                    // clockwise.
                    var start = -90f
                    shown.forEachIndexed { i, s ->
                        val sweep = 360f * s.cents / total
                        // A gap of at most 1.5 degrees, but never more than 30 % of the sweep,
                        // keeps thin slices visible: a 90-degree slice is drawn from start+0.75
                        // for 88.5 degrees, and a 3-degree slice loses only 0.9. A single slice
                        // gets no gap.
                        val gap = if (shown.size > 1) minOf(1.5f, sweep * 0.3f) else 0f
                        // Once any row is hovered, every other slice fades to 55 % alpha, so the
                        // hovered slice stands out.
                        drawArc(
                            color = if (hover.value == null || hover.value == i) s.color else s.color.copy(alpha = 0.55f),
                            startAngle = start + gap / 2, sweepAngle = sweep - gap, useCenter = false,
                            topLeft = tl, size = box, style = Stroke(width = stroke, cap = StrokeCap.Butt)
                        )
                        // The full sweep, gap included, is added, so the next slice begins exactly
                        // where this one's share ends.
                        start += sweep
                    }
                }
            }
            // Fills the diameter box; the text column below is drawn on top of the ring, in the
            // middle.
            Canvas(Modifier.fillMaxSize(), onDraw = drawDonut)
            // A hover index that no longer fits shown yields null, and the centre falls back to
            // the total.
            val h = hover.value?.let { shown.getOrNull(it) }
            Column(
                Modifier.widthIn(max = diameter - 50.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // While hovering, the centre shows the slice's share. proportionalCents is given a
                // scale of 1000 and the total floored at 1, so it never gets a zero total.
                // Otherwise the centre shows the money total.
                BasicText(
                    h?.let { ReportFormat.tenthsPercent(proportionalCents(it.cents, 1000, total.coerceAtLeast(1))) } ?: ReportFormat.money(total),
                    style = t.body.copy(color = c.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold).tabularNums(),
                    softWrap = false
                )
                // The caption switches with the hover to the slice label, or shows centerLabel, in
                // at most two lines.
                BasicText(h?.label ?: centerLabel, style = t.caption.copy(color = c.muted), overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
        }
        // The legend takes the remaining row width next to the fixed-size donut.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            shown.forEachIndexed { i, s ->
                val interaction = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
                // Each row has its own remembered interaction source and reports its hover state
                // separately.
                val isHovered by interaction.collectIsHoveredAsState()
                androidx.compose.runtime.LaunchedEffect(isHovered) {
                    // A row clears the shared hover only if it still holds its own index, so
                    // entering row B just before row A reports its exit does not wipe B.
                    if (isHovered) hover.value = i else if (hover.value == i) hover.value = null
                }
                // The hovered row gets the hoverRow background, matching the slice highlighted in
                // the ring.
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
                    // The absolute amount and the share of the shown total sit side by side; the
                    // fixed 48dp share column keeps the rows aligned.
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

/**
 * Horizontale Balken: Label (optional mit Notiz) links, Balken in der Mitte, formatierter Wert rechts.
 * [marker] = (Wert, Beschriftung) fließt mit 6/5 seines Werts in das Maximum ein, wird an jeden
 * Balken übergeben und unter den Zeilen als Legende gezeigt, eingerückt um [labelWidth].
 */
@Composable
fun HorizontalBars(
    rows: List<HBar>,
    modifier: Modifier = Modifier,
    marker: Pair<Long, String>? = null,
    labelWidth: Dp = 150.dp,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The scale is the largest of the row maximum, 6/5 of the marker and 1. With rows up to 500
    // and a marker of 1000, max is 1200 and the marker sits at 1000/1200 of the width. The floor
    // of 1 avoids dividing by zero when everything is zero.
    val max = (rows.maxOfOrNull { it.value } ?: 0L)
        .coerceAtLeast((marker?.first ?: 0L) * 6 / 5).coerceAtLeast(1)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each row has a fixed-width label column, a flexible bar canvas and a value column at
        // least 76dp wide.
        rows.forEach { r ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.width(labelWidth)) {
                    BasicText(
                        r.label,
                        style = typography.small.copy(color = colors.ink, fontSize = 12.5.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    r.note?.let {
                        BasicText(
                            it,
                            style = typography.caption.copy(color = colors.muted),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The same max is passed to every row, so bar lengths compare across rows, and the
                // marker line is drawn at the same x in each bar.
                Canvas(Modifier.weight(1f).height(14.dp)) { drawHorizontalBar(colors, r, max, marker) }
                // The caller supplies valueText already formatted; it is shown as given and is not
                // derived from value.
                BasicText(
                    r.valueText,
                    style = typography.small.copy(color = colors.text2, fontSize = 12.sp).tabularNums(),
                    modifier = Modifier.widthIn(min = 76.dp),
                    softWrap = false,
                )
            }
        }
        // The legend is indented by labelWidth plus the 10dp row spacing, so its tick lines up
        // with the start of the bars.
        if (marker != null) {
            val markerLabel = marker.second
            Row(
                Modifier.padding(start = labelWidth + 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 1.5dp by 10dp canvas stands in for the dashed marker line in the bars.
                Canvas(Modifier.size(1.5.dp, 10.dp)) { drawMarkerTick(colors, this) }
                BasicText(markerLabel, style = typography.caption.copy(color = colors.muted))
            }
        }
    }
}

// Draws a proportional bar of the positive slices with a legend laid out in a flow row below it.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SegmentBar(
    slices: List<Slice>,
    modifier: Modifier = Modifier,
    valueText: (Slice) -> String = { formatEuros(it.cents) },
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Only positive amounts add to the total, so negative slices cannot shrink the share of the
    // others.
    val total = slices.sumOf { it.cents.coerceAtLeast(0L) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The rounded track background shows through the 2dp spacing between segments and behind
        // the bar when it is empty.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colors.progressTrack),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With no positive total, no segments are added and only the empty track shows; this
            // also avoids zero or NaN weights.
            if (total > 0L) {
                // Each segment's weight is its share of the total: 300 of 1200 cents takes a
                // quarter of the width, less the spacing.
                slices.filter { it.cents > 0 }.forEach { s ->
                    Box(
                        modifier = Modifier
                            .weight(s.cents.toFloat() / total)
                            .height(16.dp)
                            .background(s.color),
                    )
                }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The legend lists every slice, including zero and negative ones that have no segment
            // in the bar.
            slices.forEach { s ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(s.color),
                    )
                    // Label and amount share one text; valueText defaults to formatEuros and can
                    // be replaced per call.
                    BasicText(
                        text = "${s.label} ${valueText(s)}",
                        style = typography.small.copy(color = colors.ink),
                    )
                }
            }
        }
    }
}

/**
 * Limit gauge: a bar for the actual value and the forecast, scaled to the largest of value,
 * forecast and highest limit; the limits are marked beneath with amount and caption.
 */
@Composable
fun LimitGauge(
    valueCents: Long,
    forecastCents: Long,
    limits: List<Pair<Long, String>>,
    modifier: Modifier = Modifier,
    color: Color = RdTheme.colors.accent,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Without limits maxLimit is 1. The scale adds 10 % to the largest figure: a limit of 100000,
    // a forecast of 120000 and a value of 80000 give a scale of 132000.
    val maxLimit = limits.maxOfOrNull { it.first } ?: 1L
    // 10 % headroom above the largest of limit, forecast and value.
    val scale = (maxOf(maxLimit, forecastCents, valueCents) * 11 / 10)
    val danger = colors.toneRedFg
    // The measured width in px starts at 0, so on the first frame all limit captions sit at the
    // left edge until onSizeChanged reports a width and triggers recomposition.
    var widthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // The width is converted to dp because the caption offsets below are written in dp.
    val widthDp = with(density) { widthPx.toDp() }

    Box(
        modifier.fillMaxWidth().onSizeChanged { widthPx = it.width },
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 22dp bar is painted by drawGauge, which maps value, forecast and limits onto the
            // same scale.
            Canvas(Modifier.fillMaxWidth().height(22.dp)) {
                drawGauge(colors, forecastCents, scale, limits, danger, color, valueCents, this)
            }
            Box(Modifier.fillMaxWidth().height(34.dp)) {
                // Each limit's caption column is 140dp wide and right-aligned, and its right edge
                // sits under the limit line: at 300dp width and 100000 of 132000, the line is near
                // 227dp and the column starts near 87dp.
                limits.forEach { (ruled, label) ->
                    val offsetX = widthDp * (ruled.toFloat() / scale)
                    // The offset is floored at 0dp, so captions for limits near the left edge are
                    // pushed right rather than cut off.
                    Column(
                        Modifier
                            .offset(x = (offsetX - 140.dp).coerceAtLeast(0.dp))
                            .width(140.dp)
                            .padding(top = 5.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        BasicText(
                            ReportFormat.money(ruled),
                            style = tabularNums(
                                typography.small.copy(
                                    color = colors.ink,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.Medium,
                                ),
                            ),
                        )
                        BasicText(
                            label,
                            style = typography.caption.copy(color = colors.muted),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns 0 for a zero total. Otherwise the share is rounded to a whole percent: 37 of 80 gives
 * 46.25, which becomes 46, and 1 of 8 gives 12.5, which becomes 13.
 */
fun Long.roundPercentOf(total: Long): Int =
    if (total == 0L) 0 else (this * 100.0 / total).roundToInt()

// Maps a value to its vertical offset in the plot, measured down from the axis top.
private fun comboChartValueY(plotH: Float, axis: Axis, v: Long): Float =
    (plotH * (axis.top - v).toDouble() / axis.span).toFloat()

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
    // Padding is converted to pixels once. The plot spans from leftP to the right edge and from
    // the top down to plotH.
    val leftP = leftPad.toPx()
    val bottomP = bottomPad.toPx()
    val plotH = size.height - bottomP
    // Every band has the same width, slot; bars, points, hover highlight and x labels all take
    // their x from leftP + i * slot.
    val slot = (size.width - leftP) / n

    // grid and y-axis labels
    axis.ticks.forEachIndexed { i, tick ->
        val y = comboChartValueY(plotH, axis, tick)
        // Each tick becomes a 1dp horizontal rule, with the zero tick in borderControl so the
        // baseline stands out from the other rules in progressTrack.
        drawRect(
            if (tick == 0L) colors.borderControl else colors.progressTrack,
            Offset(leftP, y), Size(size.width - leftP, 1.dp.toPx())
        )
        // axisLabels was built by mapping axis.ticks, so index i gives this tick's label.
        val yLabel = axisLabels[i]
        val lay = measurer.measure(yLabel, axisStyle)
        // The label is right-aligned 8dp left of the plot and centred vertically on its rule.
        drawText(lay, topLeft = Offset(leftP - 8.dp.toPx() - lay.size.width, y - lay.size.height / 2f))
    }

    val hovered = hoverState.value
    if (hovered != null) {
        // The hovered band is tinted across the full plot height, behind the bars and lines drawn
        // after it.
        drawRect(colors.accent.copy(alpha = 0.06f), Offset(leftP + hovered * slot, 0f), Size(slot, plotH))
    }

    // bars (grouped)
    val groupW = min(slot * 0.72f, bars.size * 20.dp.toPx())
    // Each bar is as wide as the group width, less the 2dp gaps, divided by the number of bars. A
    // group is at most 72 % of the slot and at most 20dp per bar. For slot=50px, 3 bars and 1px
    // per dp, groupW=min(36, 60)=36 and barW=(36-4)/3≈10.7px.
    val barGap = if (bars.size > 1) 2.dp.toPx() else 0f
    val barW = if (bars.isEmpty()) 0f else (groupW - barGap * (bars.size - 1)) / bars.size
    // The y of value 0, from plotH*(top-v)/span: with top=1000, span=2000 and plotH=200, zero lies
    // at 100px. Bars grow from here and areas close down to it.
    val zeroY = comboChartValueY(plotH, axis, 0L)

    for (i in 0 until n) {
        // The bar group is centred in band i.
        val groupX = leftP + i * slot + (slot - groupW) / 2
        bars.forEachIndexed { bi, s ->
            val v = s.values.getOrNull(i) ?: return@forEachIndexed
            // Null and zero values draw no bar, so an empty slot shows no 1px stub.
            if (v == 0L) return@forEachIndexed
            val y = comboChartValueY(plotH, axis, v)
            val x = groupX + bi * (barW + barGap)
            // Positive values rise above the baseline and negative ones hang below; the top edge
            // is whichever of y and zeroY is higher on screen.
            val top = min(y, zeroY)
            // A height of at least 1px keeps values that round to the baseline visible; the corner
            // radius is at most half the height, so short bars stay valid.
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
            // Line points sit at band centres, so they line up with the middle of each bar group.
            val x = leftP + i * slot + slot / 2
            val y = comboChartValueY(plotH, axis, v)
            Offset(x, y)
        }
        // A series with no values at all draws nothing. Null values are skipped, so the path joins
        // the neighbouring points across the gap.
        if (pts.isEmpty()) return@forEach
        val path = Path().apply { pts.forEachIndexed { j, p -> if (j == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
        // An area needs at least two points; it runs the line path down to the zero line at the
        // last x, back along it to the first x, and closes.
        if (s.kind == SeriesKind.AREA && pts.size > 1) {
            val area = Path().apply {
                addPath(path); lineTo(pts.last().x, zeroY); lineTo(pts.first().x, zeroY); close()
            }
            drawPath(area, s.color.copy(alpha = 0.12f))
        }
        // Every non-bar series gets the 2dp stroke; only DASHED_LINE adds the 6dp on, 4dp off
        // dash.
        drawPath(
            path, s.color,
            style = Stroke(
                width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = if (s.kind == SeriesKind.DASHED_LINE)
                    PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())) else null,
            )
        )
        // Solid lines and areas mark each point with a hollow dot: a surface-colored disc covers
        // the line, then a colored ring is drawn over it. Dashed lines get no dots.
        if (s.kind != SeriesKind.DASHED_LINE) {
            pts.forEach { p ->
                drawCircle(colors.surface, 3.5.dp.toPx(), p)
                drawCircle(s.color, 3.5.dp.toPx(), p, style = Stroke(1.6.dp.toPx()))
            }
        }
    }

    // x labels
    val step = if (slot < 40.dp.toPx()) 2 else 1
    // When a slot is narrower than 40dp, only every second label is drawn so neighbours do not
    // overlap; each label is centred in its band, 6dp below the plot.
    translatedLabels.forEachIndexed { i, l ->
        if (i % step == 0) {
            val lay = measurer.measure(l, labelStyle)
            drawText(lay, topLeft = Offset(leftP + i * slot + (slot - lay.size.width) / 2, plotH + 6.dp.toPx()))
        }
    }
}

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
            // A 14 by 9dp swatch matches the chart's look: a rounded square for bars, a stroked
            // line for the other kinds.
            Canvas(Modifier.size(14.dp, 9.dp)) {
                if (s.kind == SeriesKind.BAR) {
                    // The 2.5dp offset centres the 9dp square in the 14dp width.
                    drawRoundRect(s.color, topLeft = Offset(2.5f.dp.toPx(), 0f), size = Size(9.dp.toPx(), 9.dp.toPx()), cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()))
                } else {
                    val y = size.height / 2
                    // Dashed series use a shorter 3 on, 2.5dp off pattern here than in the chart,
                    // so the dashes still show at legend size.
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
    // The left pad is rounded to whole pixels, and each slot is an equal share of the remaining
    // max width.
    val left = placementScope.run { leftPad.roundToPx() }
    val slotPx = (constraints.maxWidth - left).toFloat() / n
    val gap = placementScope.run { 6.dp.roundToPx() }
    // On the right side, x starts 6dp past the right edge of slot h; on the left side, the
    // element's right edge ends 6dp before slot h starts. For left=54, slotPx=50 and h=2: on the
    // right x = 54+150+6 = 210.
    val x = if (onRight) left + slotPx * (h + 1) + gap else left + slotPx * h - gap - p.width
    // x is clamped so the whole element stays within [0, maxWidth]; the upper bound is floored at
    // 0 for elements wider than the space.
    val cx = x.toInt().coerceIn(0, (constraints.maxWidth - p.width).coerceAtLeast(0))
    placementScope.run { p.place(cx, 4.dp.roundToPx()) }
}

/**
 * Measures the child, then places it through placeComboBar beside slot h; the layout reports the
 * child's own size.
 */
private fun measureComboBar(leftPad: Dp, n: Int, onRight: Boolean, h: Int, measureScope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
    // Minimum sizes are dropped, so the child can be smaller than the parent asks for.
    val p = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    return measureScope.layout(p.width, p.height) { placeComboBar(leftPad, constraints, n, onRight, h, p, this) }
}

private fun drawDonutSegments(slices: List<Slice>, total: Long, colors: RdColors, hover: MutableState<Int?>, c: DrawScope) {
    // A 20dp stroke. The pad adds 3dp to half the stroke, so the hovered stroke, which is 6dp
    // wider and spreads 3dp further out, still fits in the canvas.
    val stroke = with(c) { 20.dp.toPx() }
    val pad = stroke / 2 + with(c) { 3.dp.toPx() }
    // The arc box fills the canvas inside the pad; its width and height are taken separately, so a
    // non-square canvas gives an oval.
    val diameter = c.size.width - pad * 2
    val arcSize = Size(diameter, c.size.height - pad * 2)

    // With no positive total there is nothing to divide: the full ring is drawn in the track color
    // and the function returns.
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
        // The hovered slice is drawn thicker, and while any slice is hovered the others drop to 35
        // % alpha.
        val sw = if (active) stroke + with(c) { 6.dp.toPx() } else stroke
        val alpha = if (hovered == null) 1f else if (active) 1f else 0.35f

        c.drawArc(
            color = row.color.copy(alpha = alpha),
            startAngle = currentAngle,
            sweepAngle = (sweep - 1.2f).coerceAtLeast(0.6f),
            useCenter = false,
            topLeft = Offset(pad, pad),
            size = arcSize,
            style = Stroke(width = sw),
        )
        currentAngle += sweep
    }
}

private fun DrawScope.drawBarBaseline(colors: RdColors) {
    // A dashed vertical line along the left edge, full height, with dashes of 3 px on and 3 px off
    // given in raw pixels.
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

    // The track covers the full canvas first, and the fill is drawn over it from the left.
    drawRoundRect(color = colors.progressTrack, topLeft = Offset.Zero, size = size, cornerRadius = radius)

    // The length is proportional to maxValue: value 600 with max 1200 on a 300px canvas gives
    // 150px.
    val barWidth = (size.width.toDouble() * row.value / maxValue).toFloat()
    // Any positive value gets at least 2px, or the canvas width if that is smaller, so small
    // amounts stay visible. Non-positive values are clamped to 0 width.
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
        // The marker line reaches 2px above and below the bar and uses a dash of 3px on, 3px off.
        drawLine(
            color = colors.ink,
            start = Offset(markerX, -2f),
            end = Offset(markerX, size.height + 2f),
            strokeWidth = 1.5f.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
        )
    }
}

/**
 * Formats a slice's cents with ReportFormat.money, the same output as formatEuros.
 */
private fun Slice.toMoneyLabel(): String = ReportFormat.money(cents)

/** Euro amount of a slice for legends. */
fun formatEuros(cents: Long): String = ReportFormat.money(cents)

/** The reference tick beside a marker caption. */
private fun drawMarkerTick(colors: RdColors, scope: DrawScope) = with(scope) {
    // The stroke is as wide as the canvas and runs down its centre, so the tick fills the 1.5dp
    // canvas as a solid bar.
    drawLine(colors.ink, Offset(size.width / 2, 0f), Offset(size.width / 2, size.height), size.width)
}

/** Gauge bar: track, forecast (faint, behind), value, and a mark per limit; past a limit in [danger]. */
private fun drawGauge(
    colors: RdColors, forecastCents: Long, scale: Long, limits: List<Pair<Long, String>>,
    danger: Color, color: Color, valueCents: Long, scope: DrawScope,
) = with(scope) {
    val w = size.width
    val h = size.height
    // Floors the scale at 1 so the divisions below always get a non-zero divisor.
    val scaleOrOne = scale.coerceAtLeast(1L)
    drawRoundRect(colors.progressTrack, Offset.Zero, size, CornerRadius(5.dp.toPx()))
    // The forecast is drawn first at 22 % alpha, so the solid value bar drawn next lies over it.
    // It turns to danger once the forecast is strictly above any limit.
    val fw = (w.toDouble() * forecastCents / scaleOrOne).toFloat()
    drawRoundRect((if (limits.any { forecastCents > it.first }) danger else color).copy(alpha = 0.22f),
        Offset.Zero, Size(fw, h), CornerRadius(5.dp.toPx()))
    val vw = (w.toDouble() * valueCents / scaleOrOne).toFloat()
    // The value bar switches to danger only when the value is strictly greater than some limit;
    // reaching a limit exactly keeps the normal color.
    drawRoundRect(if (limits.any { valueCents > it.first }) danger else color, Offset.Zero, Size(vw, h), CornerRadius(5.dp.toPx()))
    // Limit lines are drawn last, 2dp wide in ink, so they stay visible on top of both bars.
    limits.forEach { (lim, _) ->
        val x = (w.toDouble() * lim / scaleOrOne).toFloat()
        drawLine(colors.ink, Offset(x, 0f), Offset(x, h), 2.dp.toPx())
    }
}
