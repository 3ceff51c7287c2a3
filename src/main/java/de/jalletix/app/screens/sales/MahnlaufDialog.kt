/*
 * Renders a dunning-run modal driven entirely by MahnlaufViewModel. The view model is asked to
 * load proposals once when the dialog appears, and its state flow is collected so every change
 * redraws the dialog. Checkbox toggles and the create button send actions back to the view model.
 * The empty-state text, row checkmarks, error line and button enablement are all read from that
 * one state snapshot.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

/** Mahnlauf modal: shows proposals for outstanding overdue invoices,
 * each with a suggested dunning level and a checkbox, and creates dunning entries for the
 * selection. */
@Composable
fun MahnlaufDialog(
    onDismiss: () -> Unit,
    /** Called after entries were created. */
    onCreated: () -> Unit,
) {
    val vm: MahnlaufViewModel = koinViewModel()
    val state by vm.state.collectAsState()
    val c = RdTheme.colors
    val t = RdTheme.typography

    // Keyed on the constant Unit, the effect runs load only when the dialog enters composition,
    // not on every recomposition; it runs again only if the dialog is removed and shown anew.
    LaunchedEffect(Unit) { vm.load() }

    Modal(onDismiss = onDismiss, width = 480.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BasicText(salesStrings.dunningRunTitle, style = t.editorTitle.copy(color = c.ink))
            BasicText(
                salesStrings.dunningRunSubtitle,
                style = t.small.copy(color = c.muted),
            )

            // Requiring loading to be finished keeps the empty message from showing while
            // proposals are still being fetched.
            if (!state.loading && state.proposals.isEmpty()) {
                BasicText(salesStrings.dunningRunEmpty, style = t.body.copy(color = c.muted))
            }

            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Rows are keyed by invoice id so each row stays tied to its invoice if the list
                // changes; LazyColumn requires these keys to be unique, so a duplicate id in
                // proposals would fail at runtime.
                items(state.proposals, key = { it.invoice.id }) { proposal ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The checkmark reflects whether the invoice id is in state.selected, and
                        // the box is disabled when no level was suggested, so such invoices cannot
                        // be picked from this row.
                        RdCheckbox(
                            checked = proposal.invoice.id in state.selected,
                            onCheckedChange = { vm.toggle(proposal.invoice.id) },
                            label = "Mahnung für Rechnung ${proposal.invoice.number ?: "ohne Nummer"}",
                            enabled = proposal.suggestedLevel != null,
                        )
                        Column(modifier = Modifier.fillMaxWidth()) {
                            BasicText(
                                text = "${proposal.invoice.number ?: "—"} · ${GermanFormat.money(proposal.invoice.outstanding)}",
                                style = t.small.copy(color = c.ink),
                            )
                            // A suggested level named "1. Mahnung" yields " · 1. Mahnung"; a null
                            // level yields the fallback text instead.
                            val stageText = proposal.suggestedLevel?.let { " · ${it.name}" }
                                ?: " · keine Mahnstufe konfiguriert"
                            BasicText(
                                text = "${salesStrings.dunningRunOverdueDays(proposal.overdueDays)}$stageText",
                                style = t.caption.copy(color = c.muted),
                            )
                        }
                    }
                }
            }

            // Any error from the view model appears below the list in red until the state clears
            // it.
            state.error?.let {
                BasicText(it, style = t.small.copy(color = c.toneRedFg))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(label = salesStrings.cancelLabel, onClick = onDismiss)
                    // Enabled only with at least one selection and no creation running, which
                    // blocks a second submit while one is in progress; onCreated is handed to the
                    // view model, which decides when to invoke it.
                    PrimaryButton(
                        label = salesStrings.dunningRunCreate,
                        onClick = { vm.createSelected(onCreated) },
                        enabled = state.selected.isNotEmpty() && !state.creating,
                    )
                }
            }
        }
    }
}
