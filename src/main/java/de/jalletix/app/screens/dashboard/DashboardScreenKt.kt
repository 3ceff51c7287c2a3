package de.jalletix.app.screens.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.ui.components.PrimaryButton

// Small helpers of the dashboard screen: a state accessor, the granularity label lookup,
// and the new-invoice button.

private fun dashboardStateOf(state: State<DashboardUiState>): DashboardUiState = state.value

/**
 * The when has no else branch, so a new ChartGranularity case won't compile until it gets a label
 * here; each case reads its own field from the strings spec.
 */
private fun granularityLabel(strings: DashboardStringsSpec, granularity: ChartGranularity): String =
    when (granularity) {
        ChartGranularity.MONTH -> strings.granularityMonth
        ChartGranularity.QUARTER -> strings.granularityQuarter
        ChartGranularity.YEAR -> strings.granularityYear
    }

@Composable
private fun newInvoiceButton(navigator: Navigator) {
    PrimaryButton(
        label = "Neue Rechnung",
        onClick = { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice)) },
        leadingIconKey = "add",
    )
}
