package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.domain.reporting.DashboardData
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.ui.components.Card
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

@Composable
private fun VatCard(data: DashboardData, navigator: Navigator, modifier: Modifier) {
    val colors = RdTheme.colors; val t = RdTheme.typography; val s = dashboardStrings
    val k = data.kpis
    // Quarters are labelled here directly, so number 2 and year 2025 give "Q2 2025"; every other
    // period type goes through ReportFormat.periodLabel.
    val periodLabel = if (k.vatPeriod.type == TaxPeriodType.QUARTER)
        "Q${k.vatPeriod.number} ${k.vatPeriod.year}"
    else
        ReportFormat.periodLabel(k.vatPeriod)
    Card(modifier, radius = 18.dp) {
        vatCardLambda0(k, s, t, colors, navigator, periodLabel, this)
    }
}

@Composable
private fun AmountLine(label: String, value: String, bold: Boolean = false) {
    val colors = RdTheme.colors; val t = RdTheme.typography
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Bold switches both colour and weight of the label; the value is always ink, and only its
        // weight follows bold.
        BasicText(label, style = t.body.copy(color = if (bold) colors.ink else colors.text3,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal))
        BasicText(value, style = tabularNums(t.body.copy(color = colors.ink,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)))
    }
}

@Composable
private fun AgingCard(data: DashboardData, modifier: Modifier) {
    val colors = RdTheme.colors; val t = RdTheme.typography; val s = dashboardStrings
    // Largest aging amount in cents, never below 1
    val max = data.aging.maxOfOrNull { it.cents }?.coerceAtLeast(1L) ?: 1L
    // An empty aging list also falls back to 1, so max is at least 1 in every case.
    Card(modifier, radius = 18.dp) {
        agingCardLambda1(data, s, t, colors, max, this)
    }
}
