/*
 * Draws a grouped bar chart with a left axis of five value labels, a plot row holding one column
 * per group, and a row of group labels underneath. The scale top comes from ChartScale.niceMax
 * applied to the largest cents value among groups that have data. Each bar height and tooltip
 * position is that bar's share of the scale top times the plot height. The caller owns hover
 * state: BarChart passes hoverIndex down, and each ChartColumn reports pointer entry and exit
 * through onHover, which BarChart turns into that group's index or null. LegendDot is a separate
 * colour swatch with text, for building a legend.
 */
package de.jalletix.app.screens.reporting

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.yield

import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

/**
 * Gruppiertes Säulendiagramm mit Hover-Tooltip je Gruppe und einer Y-Achse bis zum „nice Max“.
 */
@Composable
internal fun BarChart(
    groups: List<BarGroup>,
    hoverIndex: Int?,
    onHover: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    plotHeight: Dp = 210.dp,
) {
    val rd = RdTheme.colors
    val rt = RdTheme.typography
    // Groups without data are filtered out so their placeholder bars never affect the scale; when
    // no group has data, niceMax receives 0.
    val niceMax = ChartScale.niceMax(groups.filter { it.hasData }.flatMap { it.bars }.maxOfOrNull { it.cents } ?: 0)
    // For example, six groups get 28dp bars and seven groups get 14dp bars.
    val barWidth = if (groups.size <= 6) 28.dp else 14.dp // schmalere Säulen bei mehr als sechs Gruppen

    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Y-Achse · 5 Beschriftungen von oben nach unten
        Column(
            Modifier.height(plotHeight),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End,
        ) {
            // Labels run from the top down as niceMax/4*(4-i): with niceMax 1000 they read 1000,
            // 750, 500, 250, 0. SpaceBetween spreads them over plotHeight so they line up with the
            // grid lines. The division happens first, so with 1002 the step is 250 and the top
            // label reads 1000.
            repeat(5) { i ->
                val v = niceMax / 4 * (4 - i)
                BasicText(ChartScale.label(v), style = rt.monoSmall.copy(color = rd.textFaint, fontSize = 10.5.sp, textAlign = TextAlign.End))
            }
        }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth().height(plotHeight)
                    .drawBehind {
                        // Four 1dp lines at 0, 1/4, 1/2 and 3/4 of the height, plus the baseline
                        // in the border colour, give five rules that match the five axis labels.
                        val ln = 1.dp.toPx()
                        repeat(4) { i ->
                            val y = size.height / 4 * i
                            drawRect(rd.progressTrack, topLeft = Offset(0f, y), size = Size(size.width, ln))
                        }
                        drawRect(rd.borderControl, topLeft = Offset(0f, size.height - ln), size = Size(size.width, ln))
                    },
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
            ) {
                // A group counts as hovered only if it has data, so an empty group never shows a
                // highlight or tooltip even when hoverIndex points at it; equal weights give every
                // group the same width.
                groups.forEachIndexed { gi, g ->
                    ChartColumn(
                        group = g,
                        hovered = hoverIndex == gi && g.hasData,
                        niceMax = niceMax,
                        plotHeight = plotHeight,
                        barWidth = barWidth,
                        onHover = { inside -> onHover(if (inside) gi else null) },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
            // The same weight(1f) per group keeps each centred label under its column.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                groups.forEach { g ->
                    BasicText(
                        g.label, Modifier.weight(1f),
                        style = rt.small.copy(color = rd.muted, fontSize = 11.5.sp, textAlign = TextAlign.Center),
                    )
                }
            }
        }
    }
}

/** Eine Gruppenspalte: Säulen und bei Hover ein Tooltip. */
@Composable
private fun ChartColumn(
    group: BarGroup,
    hovered: Boolean,
    niceMax: Long,
    plotHeight: Dp,
    barWidth: Dp,
    onHover: (Boolean) -> Unit,
    modifier: Modifier,
) {
    val rd = RdTheme.colors
    val rt = RdTheme.typography
    // Eintritt meldet diese Spalte; Austritt hebt den Hover nur auf, wenn diese Spalte aktiv ist.
    val interaction = remember { MutableInteractionSource() }
    val isHovered by interaction.collectIsHoveredAsState()
    // Keyed on isHovered, so it runs once per enter or exit. A column that was never active sends
    // nothing when the pointer leaves it.
    // Entry yields once, so an exit sent by the previous column in the same frame arrives before it.
    LaunchedEffect(isHovered) { if (isHovered) { yield(); onHover(true) } else if (hovered) onHover(false) }
    // A hovered column is raised in z-order so its unbounded-width tooltip draws over neighbouring
    // columns.
    Box(
        modifier
            .zIndex(if (hovered) 1f else 0f)
            .hoverable(interactionSource = interaction)
            .background(if (hovered) rd.accent.copy(alpha = 0.05f) else Color.Transparent)
    ) {
        // Säulen wachsen von der Grundlinie; ohne Daten kurze Platzhalter
        Canvas(Modifier.fillMaxWidth().fillMaxHeight()) {
            val gapPx = 3.dp.toPx()
            val w = barWidth.toPx()
            val n = group.bars.size
            // n bars need n-1 gaps; three 28dp bars with 3dp gaps span 90dp, and startX centres
            // that span in the column.
            val groupW = n * w + (n - 1) * gapPx
            val startX = (size.width - groupW) / 2f
            val cornerPx = 3.dp.toPx()
            group.bars.forEachIndexed { bi, bar ->
                val h = if (group.hasData) {
                    // Negative cents clamp to zero. Any positive amount keeps at least 1px so it
                    // stays visible. For example, 500 of niceMax 1000 on a 210px canvas gives
                    // 105px.
                    val ratio = bar.cents.coerceAtLeast(0) / niceMax.toDouble()
                    (ratio * size.height).toFloat().coerceAtLeast(if (bar.cents > 0) 1f else 0f)
                } else {
                    (if (bi == 0) 6.dp else 4.dp).toPx()
                }
                // The negated comparison also skips a NaN height, which arises when cents and
                // niceMax are both zero.
                if (!(h > 0f)) return@forEachIndexed
                // Groups without data draw short placeholders, 6dp for the first bar and 4dp for
                // the others, in the divider colour instead of the bar colours.
                val color = if (group.hasData) bar.color else rd.borderDivider
                val x = startX + bi * (w + gapPx)
                val y = size.height - h
                // Nur obere Ecken abgerundet
                val path = Path().apply {
                    // Only the top corners are rounded, so bars sit flush on the baseline. The
                    // radius is capped at the bar height so a 1px bar still forms a valid shape.
                    addRoundRect(RoundRect(Rect(Offset(x, y), Size(w, h)), topLeft = CornerRadius(cornerPx.coerceAtMost(h)), topRight = CornerRadius(cornerPx.coerceAtMost(h))))
                }
                drawPath(path, color)
            }
        }

        if (hovered) {
            // Tooltip über der ersten Säule, nach oben durch die Plothöhe begrenzt
            val primary = group.bars.firstOrNull()?.cents ?: 0L
            // The tooltip rises with the first bar: its share of niceMax, clamped to 0..1, times
            // plotHeight plus 6dp. Half of niceMax at 210dp gives 111dp. The offset is then capped
            // at plotHeight minus 64dp, which is 146dp at the default height.
            val topPx = plotHeight * (primary.toFloat() / niceMax).coerceIn(0f, 1f) + 6.dp
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = -topPx.coerceAtMost(plotHeight - 64.dp))
                    .wrapContentWidth(unbounded = true)
                    .background(rd.ink, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                BasicText(group.title, style = rt.small.copy(color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold), softWrap = false)
                // The first bar's line is full white and later lines are 75% white, marking the
                // bar the tooltip is anchored to.
                group.bars.forEachIndexed { bi, bar ->
                    BasicText(
                        "${bar.caption} ${ReportFormat.money(bar.cents)}",
                        style = rt.small.copy(color = Color.White.copy(alpha = if (bi == 0) 1f else 0.75f), fontSize = 11.5.sp).tabularNums(),
                        softWrap = false,
                    )
                }
            }
        }
    }
}

/** Legendeneintrag mit Farbmarke. */
@Composable
internal fun LegendDot(color: Color, text: String) {
    val rd = RdTheme.colors
    val rt = RdTheme.typography
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 9dp square with 2dp corners serves as the colour mark, 6dp before the text.
        Box(Modifier.size(9.dp).background(color, RoundedCornerShape(2.dp)))
        BasicText(text, style = rt.small.copy(color = rd.text2, fontSize = 12.5.sp))
    }
}
