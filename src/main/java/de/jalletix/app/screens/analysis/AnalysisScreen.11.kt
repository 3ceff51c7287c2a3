package de.jalletix.app.screens.analysis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.reporting.SmallBusinessLimit
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Content of the small business limit card: yearly sales figures, a gauge against
// the limits, and a legend.
@Composable
private fun ColumnScope.SmallBusinessCardContent(sb: SmallBusinessLimit, colors: RdColors, typography: RdTypography) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            val ku = sb.isSmallBusiness
            // Amounts are in cents, so 25_000_00 is 25,000.00. The third argument is true only for
            // small businesses whose previous-year sales exceed that limit.
            Figure("Umsatz ${sb.year - 1}", ReportFormat.money(sb.previousYearCents), ku && sb.previousYearCents > 25_000_00)
            // This year's sales to date are checked against the 100,000.00 limit.
            Figure("Umsatz ${sb.year} bisher", ReportFormat.money(sb.currentYearCents), ku && sb.currentYearCents > 100_000_00)
            // The year-end forecast is checked against the 25,000.00 limit, not the 100,000.00
            // one.
            Figure("Hochrechnung 31.12.", ReportFormat.money(sb.forecastCents), ku && sb.forecastCents > 25_000_00)
        }
        // Gauge and legend appear only while the small business flag is set.
        if (sb.isSmallBusiness) {
            // Limit markers are in cents as well, paired with their labels.
            LimitGauge(
                sb.currentYearCents,
                sb.forecastCents,
                listOf(25_000_00L to "Grenze Vorjahr", 100_000_00L to "Grenze lfd. Jahr")
            )
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).background(colors.accent, RoundedCornerShape(2.dp)))
                BasicText("bisher", style = typography.caption.copy(color = colors.muted))
                // The faded 22% alpha swatch marks the forecast, the solid one the sales to date.
                Box(Modifier.size(9.dp).background(colors.accent.copy(alpha = 0.22f), RoundedCornerShape(2.dp)))
                BasicText("Hochrechnung bis Jahresende", style = typography.caption.copy(color = colors.muted))
            }
        }
    }
}
