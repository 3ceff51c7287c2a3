package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.reporting.BarChart
import de.jalletix.app.screens.reporting.LegendDot
import de.jalletix.domain.reporting.ChartBucket
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.SegmentedControl
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import kotlinx.datetime.LocalDate
import org.koin.compose.koinInject

// Body of the dashboard's chart card: a column with a header row holding the chart title,
// legend and granularity selector, followed by either the bar chart or an empty state.
@Composable
private fun ColumnScope.chartCardContent(
    state: DashboardUiState,
    groups: List<ChartBucket>,
    viewModel: DashboardViewModel,
    strings: DashboardStringsSpec,
    today: LocalDate?,
    firstYear: Int,
    typography: RdTypography,
    colors: RdColors,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                // When today is unknown, the title uses firstYear as its reference year, so it
                // still renders a year.
                BasicText(
                    text = strings.chartTitle(
                        granularity = state.granularity,
                        referenceYear = today?.year ?: firstYear,
                        firstYear = firstYear,
                    ),
                    style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    LegendDot(color = colors.accent, label = strings.revenueLegend)
                    LegendDot(color = colors.expensePink, label = strings.expensesLegend)
                }
            }
            // Segments appear in ChartGranularity's declaration order. A pick goes to the view
            // model, and the title and chart follow the new state.granularity.
            SegmentedControl(
                options = ChartGranularity.entries,
                selected = state.granularity,
                onSelected = viewModel::setChartGranularity,
                label = { chartGranularityLabel(strings, it) },
            )
        }

        // all() is true on an empty list, so a chart with no buckets shows the empty state just
        // like one whose buckets are all zero. The check reads state.chart, while the chart below
        // draws groups.
        val noData = state.chart.all { it.revenueCents == 0L && it.expenseCents == 0L }
        if (noData) {
            // The navigator is resolved only in this branch, so only the empty state's action
            // needs it.
            val navigator: Navigator = koinInject()
            EmptyState(
                title = "Noch keine Umsätze",
                body = "Sobald Sie Rechnungen schreiben oder Ausgaben erfassen, erscheint hier der Verlauf.",
                icon = "bar_chart",
                action = { chartEmptyAction(navigator) },
            )
        } else {
            // The hover index lives in the view model, so the highlighted bar follows
            // state.hoverIndex.
            BarChart(
                groups = groups,
                hoverIndex = state.hoverIndex,
                onHoverChanged = viewModel::setHoverIndex,
            )
        }
    }
}
