package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

private const val LIST_LIMIT = 8

@Composable
fun DatevExportDialog(
    viewModel: DatevExportViewModel,
    onDismiss: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    // Collecting the view model's state here recomposes the dialog on every state change.
    val state by viewModel.state.collectAsState()
    Modal(onDismiss = onDismiss, maxWidth = 520.dp) {
        DatevExportBody(state = state, viewModel = viewModel, onDismiss = onDismiss, onOpenEntry = onOpenEntry)
    }
}

// ── Body ─────────────────────────────────────────────────────────

@Composable
fun DatevExportBody(
    state: DatevUiState,
    viewModel: DatevExportViewModel,
    onDismiss: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            BasicText(
                datevStrings.title,
                style = t.sectionTitle.copy(color = c.ink, fontWeight = FontWeight.SemiBold),
            )
            // The close icon calls the same onDismiss as the surrounding Modal, so both ways of
            // closing behave alike.
            Icon(
                "close",
                Modifier.rdClickable(onDismiss),
                tint = c.muted,
                size = 20.dp,
            )
        }
        // A null result shows the form. Once the state holds any result, the success view replaces
        // the form, and that view gets no onOpenEntry.
        val result = state.result
        if (result == null) DatevForm(state, viewModel, onDismiss, onOpenEntry)
        else DatevSuccess(state, viewModel, onDismiss)
    }
}
