package de.jalletix.app.screens.analysis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.domain.reporting.AnalysisService
import de.jalletix.domain.reporting.Insight
import de.jalletix.domain.reporting.InsightTone
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

@Composable
private fun Insights(insights: List<Insight>) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.subtle, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        insights.forEach { insight ->
            // Each tone gets its own icon and tint.
            val (icon, tint) = when (insight.tone) {
                // This when has no else branch, so every new InsightTone value needs its own case
                // here.
                InsightTone.GOOD -> "check_circle" to colors.okIcon
                InsightTone.WARNING -> "warning" to colors.warnIcon
                InsightTone.NEUTRAL -> "lightbulb" to colors.muted
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(icon, Modifier.padding(top = 1.dp), size = 16.dp, tint = tint, filled = true)
                BasicText(
                    insight.text,
                    style = typography.body.copy(color = colors.text2, fontSize = 13.sp)
                )
            }
        }
    }
}

/**
 * Callers can pass their own message instead of this default text.
 */
@Composable
private fun Empty(text: String = "F\u00fcr diesen Zeitraum liegen keine Daten vor.") {
    val style = RdTheme.typography.small.copy(color = RdTheme.colors.muted)
    BasicText(text, Modifier.padding(vertical = 18.dp), style = style)
}

/**
 * Returns a gray dash when the current value is null or when change gives no result for this pair
 * of values.
 */
private fun changeTag(now: Long?, before: Long?, upIsGood: Boolean): Pair<String, RdTone> {
    if (now == null) return "–" to RdTone.Gray
    val p = AnalysisService.change(now, before) ?: return "–" to RdTone.Gray
    // Only zero or positive changes get an explicit plus sign. Negative values go to tenthsPercent
    // unchanged.
    val s = if (p >= 0) "+" + ReportFormat.tenthsPercent(p) else ReportFormat.tenthsPercent(p)
    val good = if (p >= 0) upIsGood else !upIsGood   // upIsGood=false: fallend ist gut
    // A zero change is always green, even when upIsGood is false, so an unchanged value never
    // shows as red.
    return s to if (good || p == 0L) RdTone.Green else RdTone.Red
}
