package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Content of the detail card: an empty state without a selection, otherwise the
// selected customer's header, key figures, info strip, the latest timeline entries
// and the note field with its add button.
@Composable
private fun ColumnScope.CustomerDetailCard(
    state: CustomersUiState,
    navigator: Navigator,
    typography: RdTypography,
    colors: RdColors,
    viewModel: CustomersViewModel
) {
    // Copied into a local val so the null check smart-casts it, letting the else branch pass it on
    // as non-null.
    val selected = state.selected
    if (selected == null) {
        EmptyState(contactsStrings.noSelection, icon = "person")
    } else {
        // The column scrolls because header, figures, up to eight timeline entries and the note
        // row can exceed the card's height; rememberScrollState keeps the position across
        // recompositions.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            CustomerDetailHeader(selected, state, navigator)
            Spacer(Modifier.height(18.dp))
            CustomerKpis(state)
            Spacer(Modifier.height(18.dp))
            CustomerInfoStrip(selected)
            Spacer(Modifier.height(18.dp))
            BasicText(
                text = contactsStrings.timelineTitle,
                style = typography.sectionTitle.copy(color = colors.ink)
            )
            Spacer(Modifier.height(10.dp))
            if (state.timeline.isEmpty()) {
                BasicText(
                    text = contactsStrings.emptyTimeline,
                    style = typography.small.copy(color = colors.muted)
                )
            } else {
                // Only the eight newest entries are shown; the rest is summarised in one line.
                CustomerTimeline(state.timeline.take(8))
                // The summary line counts only the entries beyond the eighth: with 11 entries, 8
                // are listed and it reports 3.
                if (state.timeline.size > 8) {
                    Spacer(Modifier.height(10.dp))
                    BasicText(
                        text = "\u2026 und " + (state.timeline.size - 8) + " \u00e4ltere Eintr\u00e4ge",
                        style = typography.caption.copy(color = colors.muted)
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field shows state.newNoteText and sends each edit through setNewNoteText;
                // without that round trip, typed text would not appear.
                RdTextField(
                    state.newNoteText,
                    { viewModel.setNewNoteText(it) },
                    Modifier.width(260.dp),
                    contactsStrings.notePlaceholder
                )
                // addNote takes no argument, so it works from the note text held in the view
                // model.
                SecondaryButton(contactsStrings.addNote, { viewModel.addNote() })
            }
        }
    }
}
