package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// ---------------- Body ----------------

// Lays out the dashboard body: a scrolling column with a header,
// the KPI row, and two rows of cards, or an error text when there is no data.
@Composable
fun DashboardBody(
    state: DashboardUiState,
    viewModel: DashboardViewModel,
    navigator: Navigator,
) {
    // Padding comes after verticalScroll, so it scrolls with the content.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val data = state.data
        // With no data and no error flag, the body stays empty. return@Column leaves only this
        // content lambda, skipping every card below.
        if (data == null) {
            if (state.error) BasicText(dashboardStrings.loadError, style = RdTheme.typography.body.copy(color = RdTheme.colors.muted))
            return@Column
        }
        Header(data.today, state, navigator)
        KpiRow(data)
        // Row 1: Chart (1.75fr) + Tasks (1fr)
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cards fill the height because the Row measures at IntrinsicSize.Min, so the
            // shorter card stretches to the taller one. Weights 1.75 and 1 give the chart
            // 1.75/2.75, about 64% of the width left after the 12dp gap.
            ChartCard(state, viewModel, Modifier.weight(1.75f).fillMaxHeight())
            TasksCard(data, navigator, Modifier.weight(1f).fillMaxHeight())
        }
        // Row 2: VAT/UStVA + Aging + Bank
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights give each card a third of the width left after two 12dp gaps.
            VatCard(data, navigator, Modifier.weight(1f).fillMaxHeight())
            AgingCard(data, Modifier.weight(1f).fillMaxHeight())
            BankCardView(data.bank, Modifier.weight(1f).fillMaxHeight())
        }
    }
}
