package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.domain.letterpaper.LetterpaperSettings
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/**
 * Content of the letterpaper settings card: file selection, follow-up pages, return line,
 * mandatory details, notes and, while letterpaper is active, the content area fields.
 */
@Composable
private fun ColumnScope.LetterpaperCardContent(
    state: LetterpaperState,
    vm: LetterpaperCardViewModel,
    settings: LetterpaperSettings,
    typography: RdTypography,
    colors: RdColors,
) {
    // The removal dialog is shown only while state.confirmRemove is set. It receives the
    // reset-layout choice from state together with the view model.
    if (state.confirmRemove) RemoveLetterpaperDialog(state.resetLayoutOnRemove, vm)

    SettingsNote(
        "Drucken Sie Rechnung, Angebot, Auftragsbestätigung, Lieferschein, Gutschrift und " +
            "Mahnung auf Ihr eigenes Briefpapier. Mit Briefpapier zeichnet JalleTix keinen " +
            "eigenen Briefkopf, kein Logo, keinen Absenderblock und keine Fußzeile - das steckt " +
            "in Ihrer Datei.",
    )
    SettingsRow(
        title = "Briefpapier (Seite 1)",
        description = "PDF, PNG oder JPG in A4 hochkant. Ein PDF mit zwei Seiten liefert Seite 2 " +
            "als Briefpapier für Folgeseiten.",
        divider = true,
        trailing = { LetterpaperCardRowContent(settings, typography, colors, vm, this) },
    )
    // While letterpaper is inactive, the card shows only the intro note, the file row, notes and
    // feedback. All other rows stay hidden.
    if (settings.active) {
        SettingsRow(
            title = "Folgeseiten",
            description = "Briefpapier ab der zweiten Seite",
            divider = true,
            trailing = { LetterpaperCardFollowPagesContent(settings, vm, this) },
        )
        SettingsToggleRow(
            title = "Rücksendezeile zeigen",
            checked = settings.showReturnLine,
            onToggle = vm::returnLineToggle,
            description = "Kleine Absenderzeile über der Empfängeranschrift (DIN 5008). Meist " +
                "steht sie schon auf dem Briefpapier.",
        )
    }

    // Mandatory details sit between the return-line toggle and the notes, so they need their own
    // active check.
    if (settings.active) MandatoryDetailsRows(state, vm)

    // Notes and feedback show whether or not letterpaper is active. An empty notes list adds no
    // banner.
    state.notes.forEach { note -> Banner(note, RdBannerVariant.Info, Modifier.padding(horizontal = 18.dp, vertical = 6.dp)) }
    FeedbackLine(state.feedback, Modifier.padding(horizontal = 18.dp, vertical = 6.dp))

    if (settings.active) {
        // The address-field warning needs both an active letterpaper and the addressWindowTouched
        // flag. Its test tag lets UI tests find it.
        if (state.addressWindowTouched) {
            Banner(
                text = "Ihr Briefpapier hat Grafik oder Text im Adressfeld (gestrichelter Rahmen). " +
                    "Dort steht die Empfängeranschrift - sie kann schwer lesbar sein.",
                variant = RdBannerVariant.Warning,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)
                    .testTag("letterpaper-address-warning"),
            )
        }
        SettingsNote(
            "Ziehen Sie die Linien in der Vorschau, um den Bereich für den Inhalt festzulegen - " +
                "oder tragen Sie die Werte unten in Millimetern ein. Der gestrichelte Rahmen ist " +
                "das Adressfenster nach DIN 5008.",
        )
        // FlowRow wraps the fields onto further lines when the card is too narrow.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The FlowRowScope receiver is passed on so the fields can use row-scoped modifiers.
            LetterpaperCardFlowFields(state, settings, vm, this)
        }
        // Area is read once and handed to the area fields. That block therefore sees one value of
        // settings.area.
        val area = settings.area
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LetterpaperCardAreaFields(area, vm, this)
        }
        SettingsNote(
            "Der Druckbereich muss mindestens 90 mm hoch (Folgeseiten 60 mm) und 120 mm breit " +
                "sein; kleinere Werte werden automatisch angepasst.",
            Modifier.padding(horizontal = 18.dp),
        )
        SettingsNote(
            "Zum Papierrand bleiben mindestens 5 mm frei (Druckrand): Rand links und rechts " +
                "mindestens 5 mm, \"Inhalt endet\" höchstens bei 292 mm.",
            Modifier.padding(horizontal = 18.dp),
        )
    }
}
