package de.jalletix.app.screens.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// Composable entry point of the customer editor: wires up the navigator and
// view model, registers shortcuts and runs the effects that load the customer,
// navigate back once saved and keep the route's display label in sync.
@Composable
fun CustomerEditorScreen(route: Route.CustomerEditor) {
    val navigator: Navigator = koinInject()
    val viewModel: CustomerEditorViewModel = koinViewModel()
    val state by viewModel.state.collectAsState()
    // Opening a fresh editor is only offered while an existing customer is shown.
    val onNew = if (route.id != null) remember(navigator) { { navigator.push(Route.CustomerEditor()) } } else null
    // Rebuilt on every recomposition, so save always receives the latest state.
    val onSave = { viewModel.save(state) }
    RegisterShortcuts(onNew, onSave)
    LaunchedEffect(route.id) { viewModel.load(route.id) }
    LaunchedEffect(state.saved) { if (state.saved) navigator.back() }
    // Keyed on loading and customerId rather than displayName, so typing in the name field does
    // not rewrite the route; the label is taken once a loaded customer is present.
    LaunchedEffect(state.loading, state.customerId) {
        val displayName = state.displayName.takeIf {
            // A saved editor is about to navigate back, so its label is left alone.
            !state.loading && !state.saved && state.customerId != null && it.isNotBlank()
        }
        // Replacing only on a differing label avoids redundant route replacements.
        if (displayName != null && route.displayLabel != displayName) {
            navigator.replace(route.copy(displayLabel = displayName))
        }
    }
    CustomerEditorBody(state, viewModel, navigator)
}
