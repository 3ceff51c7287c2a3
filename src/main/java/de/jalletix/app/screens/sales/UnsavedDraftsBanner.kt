/*
 * Shows a warning banner with the autosaved-draft count from UnsavedDraftsViewModel, hidden while
 * that count is zero or the state is dismissed. A click resets navigation to the invoices route
 * and dismisses the banner. Otherwise a timed effect dismisses it.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.rdClickable
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject

/**
 * Non-blocking notification banner telling the user that autosaved drafts
 * from previous sessions are waiting.
 *
 * Positioned top-right, auto-dismisses after a few seconds,
 * click opens Invoices via Navigator.resetTo.
 */
@Composable
fun UnsavedDraftsBanner() {
    val vm = koinViewModel<UnsavedDraftsViewModel>()
    val state by vm.state.collectAsState()
    val navigator = koinInject<Navigator>()

    // Returning here also keeps the LaunchedEffect below out of composition, so its timer is
    // cancelled once the banner is hidden.
    if (state.count == 0 || state.dismissed) return

    Box(
        modifier = Modifier.padding(16.dp).width(380.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        // The click handler navigates first and only then calls dismiss.
        Box(
            modifier = Modifier.rdClickable(onClick = {
                navigator.resetTo(Route.Invoices)
                vm.dismiss()
            }),
            contentAlignment = Alignment.TopStart,
        ) {
            Banner(
                message = "${state.count} Entwürfe aus einer vorherigen Sitzung wurden automatisch gespeichert und warten auf Sie.",
                variant = RdBannerVariant.Warning,
                title = "Nicht abgeschlossene Entwürfe gefunden",
            )
        }
    }

    // Auto-dismiss after 8 seconds
    LaunchedEffect(state.count) {
        // The effect is keyed on the count, so a change, for example from 2 to 3 drafts, cancels
        // the running wait and starts a fresh 8000 ms delay.
        if (state.count > 0) {
            delay(8000)
            vm.dismiss()
        }
    }
}
