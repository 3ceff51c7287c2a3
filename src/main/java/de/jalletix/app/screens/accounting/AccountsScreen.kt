package de.jalletix.app.screens.accounting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import de.jalletix.app.screens.ToastNotice
import org.koin.compose.viewmodel.koinViewModel

// Composable entry point that collects the accounts state, shows the toast and draws the body.
@Composable
fun AccountsScreen(modifier: Modifier = Modifier) {
    // Koin takes the view model from the current ViewModelStoreOwner, so recomposition keeps the
    // same instance.
    val viewModel: AccountsViewModel = koinViewModel()
    // Each new state value recomposes this screen.
    val state by viewModel.state.collectAsState()

    ToastNotice(toast = state.toast, onDismiss = viewModel::dismissToast)

    AccountsBody(state = state, viewModel = viewModel, modifier = modifier)
}
