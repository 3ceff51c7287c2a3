/*
 * Shows the recurring invoice templates in a modal, each with its name and next run date, and
 * offers a button that has the view model generate the due invoices. The dialog has no state of
 * its own: it renders whatever RecurringViewModel emits, including the loading flag, the template
 * list and the number of invoices generated.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

/** Recurring invoices: lists the templates with their next run and generates the due ones. */
@Composable
internal fun RecurringDialog(onDismiss: () -> Unit) {
    val vm: RecurringViewModel = koinViewModel()
    // Collected as Compose state, so every new emission from the view model redraws the dialog.
    val state by vm.state.collectAsState()
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    Modal(onDismiss = onDismiss, width = 520.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BasicText(salesStrings.recurringDialogTitle, style = typography.editorTitle.copy(color = colors.ink))
            BasicText(salesStrings.recurringDialogSubtitle, style = typography.small.copy(color = colors.muted))
            // The empty hint is held back while loading, so an empty list that has not been filled
            // yet does not show it.
            if (!state.loading && state.templates.isEmpty()) {
                BasicText(salesStrings.recurringDialogEmpty, style = typography.body.copy(color = colors.muted))
            }
            state.templates.forEach { t ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    BasicText(t.name, style = typography.body.copy(color = colors.ink))
                    BasicText(
                        salesStrings.recurringDialogNextRun(date(t.next_run_date)),
                        style = typography.small.copy(color = colors.muted),
                    )
                }
            }
            // Null until a generation has reported a count; a count of 3 shows "3 Rechnungen
            // erzeugt", and 0 still shows a line.
            state.generatedCount?.let {
                BasicText("$it Rechnungen erzeugt", style = typography.small.copy(color = colors.muted))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
                SecondaryButton(label = salesStrings.cancelLabel, onClick = onDismiss)
                // Only calls generateDue and does not call onDismiss, so the dialog stays open and
                // the generated count appears underneath.
                PrimaryButton(label = salesStrings.recurringDialogGenerateDue, onClick = vm::generateDue)
            }
        }
    }
}
