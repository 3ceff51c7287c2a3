/*
 * Renders one row of a contact's timeline: a tinted round icon, a title and date column, and an
 * optional amount at the right edge. The icon, colours, title, date and amount all come from
 * helper functions keyed on the event. Note events also get inline edit and delete controls,
 * driven by local state for the menu, the edit mode and the draft text. Edits and deletions are
 * not applied here; they go out through onEditNote and onDeleteNote.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.contacts.TaxHandling
import de.jalletix.domain.contacts.TimelineEvent
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import kotlinx.datetime.toLocalDateTime

@Composable
private fun TimelineEntry(
    event: TimelineEvent,
    colors: RdColors,
    typography: RdTypography,
    onEditNote: (String) -> Unit,
    onDeleteNote: (String) -> Unit,
) {
    // timelineIconAndTone returns a triple that is unpacked in order: icon name, background tone,
    // then foreground tone.
    val (iconName, toneBg, toneFg) = timelineIconAndTone(event, colors)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = RdSpacing.Tight),
        verticalAlignment = Alignment.Top,
    ) {
        // The 32dp pill-clipped box fills with the background tone, and the 16dp icon is centred
        // in it with the foreground tone.
        Box(
            modifier = Modifier.size(32.dp).clip(RdShapes.Pill).background(toneBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(iconName, contentDescription = null, tint = toneFg,
                modifier = Modifier.size(16.dp))
        }
        // weight(1f) gives this column all leftover row width, so the optional amount sits at the
        // row's right edge.
        Column(Modifier.weight(1f).padding(start = RdSpacing.Sm)) {
            Text(timelineTitle(event), style = typography.bodyEm, color = colors.text)
            Text(timelineDate(event), style = typography.caption, color = colors.textMuted)
            // Only note events get the edit and delete controls. Other events show just their
            // title and date.
            if (event is TimelineEvent.NoteEvent) {
                // This state is remembered per entry across recompositions. menuOpen shows the
                // dropdown, and editing switches between plain text and the text box.
                var menuOpen by remember { mutableStateOf(false) }
                var editing by remember { mutableStateOf(false) }
                // The draft takes the note body once, when it is first composed, and then follows
                // the user's typing.
                var draft by remember { mutableStateOf(event.note.body) }
                if (editing) {
                    TextBox(draft, { draft = it }, Modifier.fillMaxWidth().height(90.dp),
                        label = "Notiz")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Cancel puts the draft back to the stored body, so the next edit starts
                        // from the saved text rather than the discarded one.
                        TextButton(onClick = { editing = false; draft = event.note.body }) {
                            Text("Abbrechen") }
                        // Save passes the draft to onEditNote and then leaves edit mode. The draft
                        // keeps the typed text afterwards.
                        DesignCta("Speichern", Icons.Outlined.Check, {
                            onEditNote(draft); editing = false
                        })
                    }
                } else {
                    Text(event.note.body, style = typography.body, color = colors.text)
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon("more_vert", contentDescription = "Notiz",
                                tint = colors.textMuted)
                        }
                        DropdownMenu(menuOpen, { menuOpen = false }) {
                            DropdownMenuItem(text = { Text("Bearbeiten") },
                                leadingIcon = { Icon("edit", contentDescription = null) },
                                onClick = { menuOpen = false; editing = true })
                            // Delete closes the menu first, then passes the note's id, not its
                            // body, to onDeleteNote.
                            DropdownMenuItem(text = { Text("Loeschen") },
                                leadingIcon = { Icon("delete", contentDescription = null) },
                                onClick = { menuOpen = false; onDeleteNote(event.note.id) })
                        }
                    }
                }
            }
        }
        // The amount text is added only when timelineAmount returns a non-null string.
        timelineAmount(event)?.let {
            Text(it, style = typography.bodyEm, color = colors.text,
                modifier = Modifier.padding(start = RdSpacing.Sm))
        }
    }
}
