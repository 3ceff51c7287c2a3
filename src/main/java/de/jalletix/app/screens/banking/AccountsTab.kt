package de.jalletix.app.screens.banking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.jalletix.app.navigation.Navigator
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// Gathers the view model, navigator and collected state, then hands them to the body.
@Composable
fun AccountsTab() {
    // Survives recomposition, scoped to the owning ViewModelStoreOwner.
    val viewModel = koinViewModel<AccountsViewModel>()
    val navigator = koinInject<Navigator>()
    // Recomposes the tab on every new state emission; the delegate reads the latest value.
    val state by viewModel.state.collectAsState()

    AccountsBody(state, viewModel, navigator)
}
