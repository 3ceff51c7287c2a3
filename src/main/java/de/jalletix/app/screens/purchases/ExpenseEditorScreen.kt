/*
 * Shows a read-only view of one expense, loaded by the view model from the route's id, with a back
 * button, a shortcut that opens quick entry on the expense list, and an optional viewer for the
 * attached document. The screen collects the view model's state and renders nothing while it
 * reports loading. After that it shows either a not-found message or a card of labelled values.
 * Local viewerOpen state toggles the document viewer, which is drawn after the main column.
 */
package de.jalletix.app.screens.purchases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.documents.DocumentViewerHost
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject

/** Read-only expense detail; original document attached to the expense can be opened. */
@Composable
public fun ExpenseEditorScreen(route: Route.ExpenseEditor) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val navigator = koinInject<Navigator>()
    val viewModel = koinViewModel<ExpenseEditorViewModel>()
    val state by viewModel.state.collectAsState()
    // Held only by remember, so it resets to closed whenever this composable leaves the
    // composition.
    var viewerOpen by remember { mutableStateOf(false) }

    // Keyed on route.id, so the load runs once per id rather than on every recomposition, and a
    // new id cancels the running effect and starts a fresh load.
    LaunchedEffect(route.id) { viewModel.load(route.id) }
    // Registered before the loading check below, so the shortcut also works while the expense is
    // still loading.
    RegisterShortcuts(onNew = { navigator.push(Route.Expenses(openQuickEntry = true)) })

    // While loading, nothing is drawn at all, including the back button and the viewer.
    if (state.loading) return

    Column(
        Modifier.fillMaxSize().padding(start = 20.dp, top = 20.dp, end = 28.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RdIconButton("arrow_back", onClick = { navigator.back() }, contentDescription = "Zurück")
            // The header is shown in the not-found case too, with whatever merchant text the state
            // holds.
            BasicText("Ausgabe ${state.merchant}", style = t.editorTitle.copy(color = c.ink))
        }

        if (!state.found) {
            BasicText("Ausgabe nicht gefunden.", style = t.body.copy(color = c.muted))
        } else {
            Card(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    DetailRow("Datum", state.date)
                    // A blank description shows a dash. The other values are displayed exactly as
                    // the state's strings.
                    DetailRow("Beschreibung", state.description.ifBlank { "—" })
                    DetailRow("Konto", state.account)
                    DetailRow("Zahlungsart", state.paymentMethod)
                    DetailRow("Netto", state.net)
                    DetailRow("USt", state.vat)
                    DetailRow("Brutto", state.gross)
                }
            }
            // The button exists only when a document is attached, so viewerOpen can only be set to
            // true in that case.
            if (state.documentId != null) {
                SecondaryButton(
                    label = "Original öffnen",
                    onClick = { viewerOpen = true },
                    icon = "open_in_new",
                )
            }
        }
    }

    if (viewerOpen) {
        // documentId is checked again here, because state may have changed since the button was
        // pressed. If it is now null, nothing is shown but viewerOpen stays true.
        state.documentId?.let { docId ->
            DocumentViewerHost(documentId = docId, onDismiss = { viewerOpen = false })
        }
    }
}

/**
 * One label/value line: the label sits left in small muted type, and SpaceBetween pushes the value
 * to the right edge. Top alignment keeps both first lines level when a value wraps.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        BasicText(label, style = t.small.copy(color = c.muted))
        BasicText(value, style = t.body.copy(color = c.ink))
    }
}
