package de.jalletix.app.screens.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums
import androidx.compose.ui.text.style.TextOverflow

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
    // Scale is the largest row value, raised to 6/5 of the marker value with integer division, and
    // at least 1 so it is never zero, even with no rows. Example: rows up to 800 and marker 1000
    // give 1200.
    val max = (rows.maxOfOrNull { it.value } ?: 0L)
        .coerceAtLeast((marker?.first ?: 0L) * 6 / 5).coerceAtLeast(1)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        rows.forEach { r ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // A fixed label width makes all bars start at the same x.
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
                // Every row shares the same max, so bar lengths stay comparable across rows.
                Canvas(Modifier.weight(1f).height(14.dp)) { drawHorizontalBar(colors, r, max, marker, this) }
                // The minimum width and no wrapping keep value texts in one aligned column.
                BasicText(
                    r.valueText,
                    style = typography.small.copy(color = colors.text2, fontSize = 12.sp).tabularNums(),
                    modifier = Modifier.widthIn(min = 76.dp),
                    softWrap = false,
                )
            }
        }
        if (marker != null) {
            val markerLabel = marker.second
            // The start padding is the label column width plus the 10.dp row spacing, so the
            // legend tick lines up with where the bars begin.
            Row(
                Modifier.padding(start = labelWidth + 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Canvas(Modifier.size(1.5.dp, 10.dp)) { drawMarkerTick(colors, this) }
                BasicText(markerLabel, style = typography.caption.copy(color = colors.muted))
            }
        }
    }
}
