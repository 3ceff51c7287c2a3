package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Editor panel for the block selected on the page: its position and width fields, and a hint
// about the block.
@Composable
private fun SelectedBlock(
    block: PdfLayoutBlock,
    state: PdfLayoutEditorState,
    vm: PdfLayoutEditorViewModel,
) {
    val rect = state.rect(block)
    if (rect == null) {
        // The block has no rectangle on this page: only a note, no fields.
        BasicText(
            text = if (block == PdfLayoutBlock.FOLD_MARKS) {
                "Die Falzmarken am linken Rand lassen sich nur ein- oder ausschalten."
            } else {
                "Dieser Block steht auf dieser Seite nicht."
            },
            style = RdTheme.typography.small.copy(color = RdTheme.colors.muted),
        )
        // Returning here also skips the hint below.
        return
    }

    // Computed once from rect and page and shared by all three fields.
    val caps = LayoutGeometry.caps(rect, state.page)
    // Three number fields: x, y and width.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        LabeledControl("x (mm)") { xPositionField(rect, caps, vm, block) }
        LabeledControl("y (mm)") { yPositionField(rect, caps, vm, block) }
        LabeledControl("Breite (mm)") { widthPositionField(rect, caps, vm, block) }
    }

    // Branches are tried in order and the first match wins, so blocks with their own hint keep it
    // even when switched off; only the remaining blocks get the switched-off note.
    val hint = when {
        block == PdfLayoutBlock.ADDRESS -> "Das Adressfenster ist durch DIN 5008 festgelegt und kann nicht verschoben werden. Im Fenster darf nichts anderes stehen."
        block == PdfLayoutBlock.BODY && state.page == 1 -> "Tabelle und Texte beginnen unterhalb von Titel und Einleitung und enden über der Fußzeile. Links und Breite gelten für alle Seiten."
        // Reached only for BODY on pages other than 1, because page 1 is caught by the line above.
        block == PdfLayoutBlock.BODY -> "Auf Folgeseiten beginnt die Tabelle hier; die Höhe bis zur Fußzeile ergibt sich daraus."
        block == PdfLayoutBlock.INTRO_TEXT -> "Der Einleitungstext folgt Links und Breite der Tabelle; nur die Höhe lässt sich ändern."
        block == PdfLayoutBlock.PAGE_NUMBER -> "Die Position der Seitenzahl wählen Sie unter \"Seite\"."
        // Without letterhead the footer falls through to the switched-off or arrow-key hint.
        block == PdfLayoutBlock.FOOTER && state.letterhead -> "Auf Ihrem Briefpapier bestimmt der Inhaltsbereich die Lage der Fußzeile."
        block == PdfLayoutBlock.LOGO -> "Das Seitenverhältnis des Logos bleibt erhalten."
        block == PdfLayoutBlock.COMPANY_HEADER -> "Name und Anschrift im Kopf stehen für sich und umbrechen in der gewählten Breite. Ziehen Sie sie nicht unter das Logo."
        !rect.shown -> "Dieser Block ist ausgeschaltet."
        else -> "Mit den Pfeiltasten verschieben Sie den Block um 1 mm, mit Umschalt um 5 mm."
    }
    BasicText(hint, style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted))
}
