/*
 * Shows the DATEV export dialog. It takes the view model from Koin and the Navigator from the
 * current Koin scope. Opening an entry closes the overlay and pushes the booking editor for that
 * entry.
 */
package de.jalletix.app.screens.accounting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.datevexport.DatevExportDialog
import de.jalletix.app.screens.datevexport.DatevExportViewModel
import org.koin.compose.currentKoinScope
import org.koin.compose.getKoin

@Composable
fun DatevExportDialogScreen(onDismiss: () -> Unit) {
    val koin = getKoin()
    // remember keeps one view model instance across recompositions of this screen.
    val vm = remember { koin.get<DatevExportViewModel>() }
    val scope = currentKoinScope()
    val navigator = remember(scope) { scope.get<Navigator>() }
    // Keyed on navigator, so the callback stays the same across recompositions and is rebuilt only
    // when the navigator changes.
    val onEntryOpen: (String) -> Unit = remember(navigator) {
        { entryId ->
            navigator.dismissOverlay()
            navigator.push(Route.BookingEditor(entryId))
        }
    }
    DatevExportDialog(vm, onDismiss, onEntryOpen)
}
