package de.jalletix.app.screens.accounting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.ToastNotice
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

// Gets the navigator and view model, shows the toast notice and hands the screen state to the journal body.
@Composable
public fun JournalScreen(modifier: Modifier = Modifier) {
    val navigator = koinInject<Navigator>()
    // Scoped to the enclosing ViewModelStoreOwner, so state survives recomposition and
    // configuration changes.
    val viewModel = koinViewModel<JournalViewModel>()
    // The delegate recomposes on each new state, so toast and body render from the same snapshot.
    val state by viewModel.state.collectAsState()
    ToastNotice(
        toast = state.toast,
        onDismiss = viewModel::dismissToast,
        messages = listOf(accountingStrings.bulkExportedToast, accountingStrings.bulkReviewedToast),
    )
    JournalBody(state = state, viewModel = viewModel, navigator = navigator, modifier = modifier)
}
