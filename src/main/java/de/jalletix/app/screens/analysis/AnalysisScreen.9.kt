package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography

@Composable
private fun SectionCard(
    title: String, subtitle: String,
    insights: List<Insight>? = null,
    modifier: Modifier = Modifier,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val typography: RdTypography = RdTheme.typography
    val colors: RdColors = RdTheme.colors
    Card(modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                BasicText(title,
                    style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
                BasicText(subtitle,
                    style = typography.small.copy(color = colors.muted))
            }
            // Content runs in the outer Column's scope, so its children get the same 14.dp spacing
            // as the header and insights.
            content?.invoke(this)
            // A null or empty list adds no insights block and no extra gap.
            if (!insights.isNullOrEmpty()) Insights(insights)
        }
    }
}

@Composable
private fun MonthlyCard(d: AnalysisData, hover: Int?) {
    val series = monthlySeries(d)
    SectionCard("analysis.sec.monthly", "analysis.sec.monthly.sub") {
        // Without data, a placeholder replaces both legend and chart.
        if (!d.hasData) Empty() else {
            SeriesLegend(series)
            // Labels and tips are both mapped from d.months, so they stay aligned index by index
            // with each other.
            ComboChart(
                labels = d.months.map { it.label },
                tips = d.months.map { monthTitle(it.key) },
                series = series, hover = hover,
            )
        }
    }
}
