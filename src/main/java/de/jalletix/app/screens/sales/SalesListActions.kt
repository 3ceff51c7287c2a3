/*
 * Two modal dialogs for the sales list: a picker that builds a new document from chosen ones
 * (order to delivery note, delivery notes to one invoice, invoice to a storno credit draft) and an
 * editor for dunning levels. Each dialog gets its view model from Koin, collects its state flow
 * and starts loading in a LaunchedEffect. It then hands user edits or the confirm click back to
 * the view model. The picker keeps its selection and reason locally in snapshot state and reads
 * candidates, loading, busy and error from the view model. On success the run callback closes the
 * dialog and pushes the editor route for the returned document.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdMoneyField
import de.jalletix.ui.components.RdNumberField
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.Modal
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
internal fun SalesPickDialog(action: SalesPickAction, onDismiss: () -> Unit) {
    val vm: SalesListActionsViewModel = koinViewModel()
    val state by vm.state.collectAsState()
    val nav = koinInject<Navigator>()
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Only the delivery-notes-to-invoice action allows several rows; the other two actions behave
    // as single choice.
    val multi = action == SalesPickAction.DeliveryNotesToInvoice
    // Keyed on action, so switching the action drops the old selection and resets the reason to
    // "Storno".
    val selected = remember(action) { mutableStateListOf<String>() }
    var reason by remember(action) { mutableStateOf("Storno") }

    // Reruns the load whenever the action key changes, so candidates always match the current
    // action.
    LaunchedEffect(action) { vm.load(action) }

    // The Triple unpacks into the dialog heading, the explanatory subtitle and the label of the
    // confirm button.
    val (title, subtitle, confirm) = when (action) {
        SalesPickAction.OrderToDeliveryNote -> Triple(
            "Lieferschein erstellen",
            "Auftrag wählen - Positionen werden ohne Preise übernommen.",
            "Lieferschein erstellen",
        )
        SalesPickAction.DeliveryNotesToInvoice -> Triple(
            "In Rechnung übernehmen",
            "Einen oder mehrere Lieferscheine desselben Kunden wählen - sie werden in einer Rechnung zusammengefasst.",
            "Rechnung erstellen",
        )
        SalesPickAction.InvoiceStorno -> Triple(
            "Rechnung stornieren",
            "Rechnung wählen - es entsteht ein Entwurf einer Stornogutschrift über den vollen Betrag. Erst beim Finalisieren wird gebucht.",
            "Storno erstellen",
        )
    }
    val empty = when (action) {
        SalesPickAction.OrderToDeliveryNote -> "Keine finalisierten Aufträge vorhanden."
        SalesPickAction.DeliveryNotesToInvoice -> "Alle Lieferscheine sind bereits berechnet."
        SalesPickAction.InvoiceStorno -> "Keine stornierbaren Rechnungen vorhanden."
    }
    // In multi-select mode only documents of the first selected customer may be added.
    val lockedCustomer = if (multi) {
        // The lock comes from the first candidate in list order that is selected, not from click
        // order. Example: selecting a note for "Meier" sets the lock to "Meier" and disables the
        // "Schulz" rows. Deselecting it makes the lock null again. If the selected id vanishes
        // from a reloaded candidate list, the lock also lifts.
        state.candidates.firstOrNull { it.id in selected }?.customerName
    } else {
        null
    }

    Modal(onDismiss = onDismiss, width = 520.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BasicText(title, style = typography.editorTitle.copy(color = colors.ink))
            BasicText(subtitle, style = typography.small.copy(color = colors.muted))

            // The empty message waits until loading has finished, so it does not appear while
            // candidates are still being fetched.
            if (!state.loading && state.candidates.isEmpty()) {
                BasicText(empty, style = typography.body.copy(color = colors.muted))
            }

            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Rows are keyed by document id, so each row's remembered interaction source stays
                // with its document when the list changes.
                items(state.candidates, key = { it.id }) { c ->
                    val isSelected = c.id in selected
                    // A selected row is never disabled, so it can always be deselected. A row
                    // whose customerName is null is disabled once a lock exists, because null
                    // differs from the locked name.
                    val disabled = multi &&
                        !isSelected &&
                        lockedCustomer != null &&
                        c.customerName != lockedCustomer
                    // The remember call is scoped to this item's key, so hover tracking is per
                    // row.
                    val interaction = remember { MutableInteractionSource() }
                    val hovered by interaction.collectIsHoveredAsState()
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .hoverable(interaction, enabled = !disabled)
                            .background(
                                when {
                                    // Selection colour wins over hover. Disabled rows never show
                                    // the hover colour.
                                    isSelected -> colors.accentTint
                                    hovered && !disabled -> colors.paper
                                    else -> androidx.compose.ui.graphics.Color.Transparent
                                },
                                RdTheme.shapes.control,
                            )
                            .clickable(enabled = !disabled) {
                                // In single mode the list is cleared before adding, so it holds at
                                // most one id. Clicking the already selected row leaves it
                                // selected.
                                if (multi) {
                                    if (isSelected) selected.remove(c.id) else selected.add(c.id)
                                } else {
                                    selected.clear()
                                    selected.add(c.id)
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        BasicText(
                            if (isSelected) "☑" else "☐",
                            style =
                                typography.body.copy(color = if (isSelected) colors.accent else colors.muted),
                        )
                        Column(Modifier.weight(1f)) {
                            BasicText(
                                listOfNotNull(c.number, c.customerName).joinToString(" - "),
                                style = typography.body.copy(color = colors.ink),
                            )
                            BasicText(
                                date(c.issueDate),
                                style = typography.small.copy(color = colors.muted),
                            )
                        }
                        // The amount is shown only for storno, where the credit covers the full
                        // invoice total.
                        if (action == (SalesPickAction.InvoiceStorno)) {
                            BasicText(money(c.grandTotal), style = typography.body.copy(color = colors.ink))
                        }
                    }
                }
            }

            // The reason field appears only for storno, but the reason is still passed to run for
            // every action.
            if (action == SalesPickAction.InvoiceStorno) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    BasicText(
                        "Grund",
                        style = typography.small.copy(color = colors.text2),
                    )
                    RdTextField(reason, { reason = it }, modifier = Modifier.fillMaxWidth())
                }
            }

            // Errors come from the view model's state, for example from a failed load or run.
            state.error?.let {
                BasicText(it, style = typography.small.copy(color = colors.toneRedFg))
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(label = salesStrings.cancelLabel, onClick = onDismiss)
                    // The list is copied with toList before being handed over. The button stays
                    // disabled with nothing selected or while state.busy is set. The success
                    // callback closes the dialog first and then opens the new document's editor.
                    PrimaryButton(
                        label = confirm,
                        onClick = {
                            vm.run(action, selected.toList(), reason) { doc ->
                                onDismiss()
                                nav.push(editorRoute(doc))
                            }
                        },
                        enabled = selected.isNotEmpty() && !state.busy,
                    )
                }
            }
        }
    }
}

// ── Mahnstufen-Dialog ──────────────────────────────────────────────────────

@Composable
internal fun DunningLevelsDialog(onDismiss: () -> Unit) {
    // Holds no local state: the levels, the error and each edit all live in this view model.
    val vm: DunningLevelsViewModel = koinViewModel()
    val state by vm.state.collectAsState()
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    // The Unit key loads the levels once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Modal(onDismiss = onDismiss, width = 560.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BasicText(
                "Mahnstufen",
                style = typography.editorTitle.copy(color = colors.ink),
            )
            BasicText(
                "Ab wie vielen Tagen nach Fälligkeit eine Stufe vorgeschlagen wird und welche Gebühr " +
                    "sie trägt. Gebühren legen Sie selbst fest — JalleTix gibt keine Rechtsberatung.",
                style = typography.small.copy(color = colors.muted),
            )

            // The header widths (weight 1, 120 dp, 140 dp) match the field widths in each level
            // row, so the labels line up over their columns.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BasicText("Bezeichnung", Modifier.weight(1f), style = typography.caption.copy(color = colors.muted))
                BasicText("Gebühr", Modifier.width(120.dp), style = typography.caption.copy(color = colors.muted))
                BasicText("Tage nach Fälligkeit", Modifier.width(140.dp), style = typography.caption.copy(color = colors.muted))
            }
            // Edits address a level by its list index. Each change passes a copy lambda that the
            // view model applies to the level at that index.
            state.levels.forEachIndexed { i, level ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Name edits go through vm.edit, so the shown value always comes back from
                    // view-model state.
                    RdTextField(
                        level.name,
                        { v -> vm.edit(i) { copy(name = v) } },
                        modifier = Modifier.weight(1f),
                    )
                    // The fee is edited through a money field and stored as that level's fee.
                    RdMoneyField(
                        level.fee,
                        { v -> vm.edit(i) { copy(fee = v) } },
                        modifier = Modifier.width(120.dp),
                    )
                    // Days after due date decide from when this level is suggested, as the
                    // subtitle above describes.
                    RdNumberField(
                        level.days,
                        { v -> vm.edit(i) { copy(days = v) } },
                        modifier = Modifier.width(140.dp),
                    )
                }
            }

            // Shows an error from the view model state, such as a failed load or save, in the red
            // tone.
            state.error?.let {
                BasicText(it, style = typography.small.copy(color = colors.toneRedFg))
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(label = salesStrings.cancelLabel, onClick = onDismiss)
                    // onDismiss is handed to save, so the view model decides when the dialog
                    // closes. Saving is unavailable while the level list is empty.
                    PrimaryButton(
                        "Speichern",
                        onClick = { vm.save(onDismiss) },
                        enabled = state.levels.isNotEmpty(),
                    )
                }
            }
        }
    }
}
