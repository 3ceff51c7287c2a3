package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.DashboardData
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

// Aging card: a header with the title and the open receivables total, then one line per aging bucket.
@Composable
private fun AgingCard(
    data: DashboardData,
    modifier: Modifier,
) {
    val strings = LocalDashboardStrings.current
    val typography = RdTheme.typography
    val colors = RdTheme.colors
    // Largest bucket scales the bars of all aging lines.
    val max = (data.aging.maxOfOrNull { it.cents } ?: 1L).coerceAtLeast(1L)
    Card(modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // SpaceBetween pins the title left and the total right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    strings.agingTitle,
                    style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                )
                // The total comes from the KPIs, not from summing the buckets below. Tabular
                // figures keep every digit the same width.
                BasicText(
                    strings.agingOpen(ReportFormat.money(data.kpis.receivablesOpenCents)),
                    style = typography.small.copy(color = colors.muted).tabularNums(),
                )
            }
            // max is at least 1 even with no buckets or all-zero buckets, so every AgingLine gets
            // a nonzero scale. Lines follow the order of data.aging; an empty list leaves only the
            // header.
            data.aging.forEach { row ->
                AgingLine(row, max)
            }
        }
    }
}
