package de.jalletix.app.screens.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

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
    // With no limits the fallback of 1 keeps scale at least 1 (1 * 11 / 10 = 1 in integer math),
    // so the label offsets below never divide by zero.
    val maxLimit = limits.maxOfOrNull { it.first } ?: 1L
    // 10 % headroom above the largest of limit, forecast and value.
    val scale = (maxOf(maxLimit, forecastCents, valueCents) * 11 / 10)
    val danger = colors.toneRedFg
    // Stays 0 until the first layout pass, so labels first sit at the left edge and move once
    // onSizeChanged triggers a recomposition.
    var widthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val widthDp = with(density) { widthPx.toDp() }

    Box(
        modifier.fillMaxWidth().onSizeChanged { widthPx = it.width },
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Canvas(Modifier.fillMaxWidth().height(22.dp)) {
                drawGauge(colors, forecastCents, scale, limits, danger, color, valueCents, this)
            }
            Box(Modifier.fillMaxWidth().height(34.dp)) {
                // Example: width 300.dp, limit 1_000_00 of scale 2_000_00 gives offsetX 150.dp.
                limits.forEach { (ruled, label) ->
                    val offsetX = widthDp * (ruled.toFloat() / scale)
                    // The right-aligned 140.dp column ends at the mark (10.dp to 150.dp in the
                    // example). Marks closer than 140.dp to the start are pinned at 0 and end to
                    // the right of their mark.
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
