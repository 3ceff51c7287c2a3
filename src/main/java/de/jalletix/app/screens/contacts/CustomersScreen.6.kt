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
    val (iconName, toneBg, toneFg) = timelineIconAndTone(event, colors)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = RdSpacing.Tight),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.size(32.dp).clip(RdShapes.Pill).background(toneBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(iconName, contentDescription = null, tint = toneFg,
                modifier = Modifier.size(16.dp))
        }
        // weight(1f) lets the text take the free width and pushes the amount to the row's end.
        Column(Modifier.weight(1f).padding(start = RdSpacing.Sm)) {
            Text(timelineTitle(event), style = typography.bodyEm, color = colors.text)
            Text(timelineDate(event), style = typography.caption, color = colors.textMuted)
            // The menu and edit state exist only for notes, and each row keeps its own.
            if (event is TimelineEvent.NoteEvent) {
                var menuOpen by remember { mutableStateOf(false) }
                var editing by remember { mutableStateOf(false) }
                var draft by remember { mutableStateOf(event.note.body) }
                if (editing) {
                    TextBox(draft, { draft = it }, Modifier.fillMaxWidth().height(90.dp),
                        label = "Notiz")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Cancel resets the draft to the saved body, so reopening the editor never
                        // shows discarded text.
                        TextButton(onClick = { editing = false; draft = event.note.body }) {
                            Text("Abbrechen") }
                        DesignCta("Speichern", Icons.Outlined.Check, {
                            // Only the draft text is passed up, so the caller must know which note
                            // this row belongs to.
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
                            DropdownMenuItem(text = { Text("Loeschen") },
                                leadingIcon = { Icon("delete", contentDescription = null) },
                                onClick = { menuOpen = false; onDeleteNote(event.note.id) })
                        }
                    }
                }
            }
        }
        timelineAmount(event)?.let {
            Text(it, style = typography.bodyEm, color = colors.text,
                modifier = Modifier.padding(start = RdSpacing.Sm))
        }
    }
}

private fun timelineIconAndTone(
    event: TimelineEvent,
    c: RdColors,
): Triple<String, Color, Color> {
    // There is no else branch, so a new TimelineEvent subtype will not compile here or in the
    // other whens below until it is handled.
    return when (event) {
        is TimelineEvent.DocumentEvent -> Triple("receipt_long", c.toneBlueBg, c.toneBlueFg)
        is TimelineEvent.PaymentEvent -> Triple("payments", c.toneGreenBg, c.toneGreenFg)
        is TimelineEvent.NoteEvent -> Triple("sticky_note_2", c.toneGrayBg, c.toneGrayFg)
    }
}

/** German document-type labels (unknown types fall back to the raw string). */
private fun docTypeLabel(type: String): String = when (type) {
    "RECHNUNG" -> "Rechnung"
    "ANGEBOT" -> "Angebot"
    "AUFTRAGSBESTAETIGUNG" -> "Auftragsbestätigung"
    "GUTSCHRIFT" -> "Gutschrift"
    "LIEFERSCHEIN" -> "Lieferschein"
    "ABSCHLAGSRECHNUNG" -> "Abschlagsrechnung"
    "SCHLUSSRECHNUNG" -> "Schlussrechnung"
    "MAHNUNG" -> "Mahnung"
    else -> type
}

/**
 * The trim only matters when the type label is empty, e.g. docType "" with number "R-17" gives
 * "R-17" instead of " R-17". A missing number shows "(Entwurf)".
 */
private fun timelineTitle(event: TimelineEvent): String {
    return when (event) {
        is TimelineEvent.DocumentEvent ->
            "${docTypeLabel(event.docType)} ${event.number ?: "(Entwurf)"}".trim()
        is TimelineEvent.PaymentEvent ->
            "Zahlung" + (event.invoiceNumber?.let { " zu $it" } ?: "")
        is TimelineEvent.NoteEvent ->
            "Notiz: ${event.note.body}"
    }
}

/**
 * Payment times are cut to a calendar day in UTC while note times use the device zone, so a
 * payment near midnight can show a different day than a note made at the same instant. Document
 * dates need no conversion.
 */
private fun timelineDate(event: TimelineEvent): String = when (event) {
    is TimelineEvent.DocumentEvent -> GermanFormat.date(event.issueDate)
    is TimelineEvent.PaymentEvent -> GermanFormat.date(
        event.at.toLocalDateTime(kotlinx.datetime.TimeZone.UTC).date,
    )
    is TimelineEvent.NoteEvent -> GermanFormat.date(
        event.note.createdAt.toLocalDateTime(
            kotlinx.datetime.TimeZone.currentSystemDefault(),
        ).date,
    )
}

/**
 * Notes return null, so their row has no amount text on the right.
 */
private fun timelineAmount(event: TimelineEvent): String? = when (event) {
    is TimelineEvent.DocumentEvent -> GermanFormat.money(event.grandTotal)
    is TimelineEvent.PaymentEvent -> GermanFormat.money(event.amount)
    is TimelineEvent.NoteEvent -> null
}

fun taxHandlingLabel(handling: TaxHandling): String = when (handling) {
    TaxHandling.STANDARD -> contactsStrings.taxHandlingStandard
    TaxHandling.REVERSE_CHARGE -> contactsStrings.taxHandlingReverseCharge
    TaxHandling.INTRA_EU -> contactsStrings.taxHandlingIntraEu
    TaxHandling.EXPORT -> contactsStrings.taxHandlingExport
    TaxHandling.PUBLIC_XRECHNUNG -> contactsStrings.taxHandlingPublicXRechnung
    TaxHandling.EXEMPT -> contactsStrings.taxHandlingExempt
}

/**
 * Non-letters are dropped before splitting on spaces, so "Müller & Söhne GmbH" gives "MS" and
 * "Hans-Peter Roth" gives "HR" because the hyphen joins the parts into one word. A name with no
 * letters gives "?".
 */
fun initialsFor(name: String): String {
    val words = name.filter { it.isLetter() || it == ' ' }.split(' ').filter { it.isNotBlank() }
    val initials = words.take(2).mapNotNull { it.firstOrNull()?.toString() }.joinToString("")
    return initials.uppercase().ifBlank { "?" }
}
