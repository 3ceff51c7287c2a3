/*
 * Renders the editor for a quote or invoice: it loads the document into the view model, collects
 * its UI state and arranges the input sections, a live preview and the status cards around that
 * state. Three effects react to state: one reloads when scope or id changes, one enlarges the
 * preview for quotes whenever a new preview version appears, and one returns to the matching list
 * once the state asks to close. The available width picks either a side-by-side or a stacked
 * layout.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.sales.SalesDocumentScope.QUOTE

/**
 * Compared with maxWidth, which is measured inside the 16dp padding, so a 1220dp window yields
 * 1188dp and falls back to the stacked layout.
 */
private val EditorSideBySideMin = 1200.dp

@Composable
fun SalesDocumentEditorScreen(viewModel: SalesEditorViewModel, scope: SalesDocumentScope, documentId: String, navigator: Navigator) {
    val state by viewModel.uiState.collectAsState()
    var enlargePreview by remember { mutableStateOf(false) }

    LaunchedEffect(scope, documentId) { viewModel.load(scope = scope, id = documentId) }
    // Keyed on the preview version, so every new quote preview enlarges it again even after the
    // user shrank it; invoices never auto-enlarge.
    LaunchedEffect(scope, state.preview?.versionId) {
        if (scope == SalesDocumentScope.QUOTE && state.preview != null) enlargePreview = true
    }
    LaunchedEffect(state.shouldClose) {
        if (state.shouldClose) {
            navigator.navigateTo(if (scope == QUOTE) Routes.SalesQuotes else Routes.SalesInvoices)
            // Clearing the flag lets a later close request change the effect key and fire this
            // block again.
            viewModel.dismissClose(); viewModel.consumeNotices()
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        val sideBySide = maxWidth >= EditorSideBySideMin
        // Each block takes a Modifier so the same content can be sized differently in either
        // layout.
        val column: @Composable (Modifier) -> Unit = { Column(modifier = it, verticalArrangement = Arrangement.spacedBy(16.dp)) { SalesPartyEditorSection(state, viewModel); SalesPeriodSection(state, viewModel); SalesShippingSection(state, viewModel); SalesItemEditor(state, viewModel); SalesDocumentMetaSection(state, viewModel) } }
        // The payment card depends on state.scope, not on the scope parameter.
        val info: @Composable (Modifier) -> Unit = { Column(modifier = it, verticalArrangement = Arrangement.spacedBy(12.dp)) { SalesDocumentStatusCard(state); if (state.scope != QUOTE) PaymentCard(state.payment); SalesSupportingDocumentsCard(state, viewModel, navigator) } }
        // Both enlarge flags read the same hoisted value, and user toggles write back to it.
        val preview: @Composable (Modifier) -> Unit = {
            DocumentPreviewCard(state, "Live-Vorschau", "Kunden-, Header- und Positionsdaten werden direkt aus deinem aktuellen Arbeitsstand gerendert.", initiallyEnlarged = enlargePreview, userEnlarged = enlargePreview, onUserEnlargedChange = { enlargePreview = it }, modifier = it)
        }
        // Wide layout gives the editor all remaining width and puts preview above info in a fixed
        // 380dp column, showing the preview even without state.preview; the stacked layout places
        // preview, only when present, beside info below the editor.
        if (sideBySide) Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) { column(Modifier.weight(1f)); Column(modifier = Modifier.width(380.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { preview(Modifier.fillMaxWidth()); info(Modifier.fillMaxWidth()) } }
        else Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) { column(Modifier.fillMaxWidth()); Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) { if (state.preview != null) preview(Modifier.width(380.dp)); info(Modifier.weight(1f)) } }
    }
}
