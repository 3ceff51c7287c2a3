package de.jalletix.app.screens.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.shortcuts.RegisterShortcuts
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// The screen composable loads the dashboard view model and navigator,
// starts a reload when the route changes, registers the shortcut that
// opens a new invoice, and passes the state to the dashboard body.
@Composable
fun DashboardScreen(route: Route.Dashboard) {
    val viewModel: DashboardViewModel = koinViewModel()
    val navigator: Navigator = koinInject()
    val state by viewModel.state.collectAsState()
    // Keyed on route, so the reload runs on first composition and again only when a different
    // route value arrives, not on every recomposition.
    LaunchedEffect(route) { viewModel.reload() }

    // Shortcut that opens a new invoice.
    val onNewInvoice = remember(navigator) {
        { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice)) }
    }
    // The handler is remembered per navigator, so recompositions pass the same lambda instance
    // here.
    RegisterShortcuts(onNewInvoice = onNewInvoice)

    DashboardBody(
        state = state,
        viewModel = viewModel,
        navigator = navigator,
    )
}
