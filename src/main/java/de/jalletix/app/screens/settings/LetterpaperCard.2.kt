package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.theme.RdTheme

// Lays out the mandatory-details settings: the footer toggle, the letterhead confirmation
// checkbox, and the banners that report what was found or missing on the letterpaper.
@Composable
private fun MandatoryDetailsRows(state: LetterpaperState, vm: LetterpaperCardViewModel) {
    val s = state.settings
    val typography = RdTheme.typography
    val colors = RdTheme.colors
    // The same text serves as the visible label and, through tr, as the checkbox's content
    // description, so the two stay in step.
    val confirmText = "Mein Briefpapier enthält bereits Name, Anschrift, Steuernummer bzw. USt-IdNr. und Bankverbindung"
    val linePadding = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)

    // The footer can only be switched off once the letterhead is confirmed to carry the details.
    SettingsToggleRow(
        "Pflichtangaben-Fußzeile drucken",
        s.mandatoryFooter,
        vm::setMandatoryFooter,
        "Eine kompakte Fußzeile mit Firmenname, Anschrift, Steuernummer bzw. USt-IdNr., Bankverbindung " +
            "(und Handelsregister, Geschäftsführung, falls eingetragen) über dem Ende des Inhaltsbereichs.",
        s.mandatoryOnLetterhead || !s.mandatoryFooter,
    )

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RdCheckbox(
            checked = s.mandatoryOnLetterhead,
            onCheckedChange = vm::setMandatoryOnLetterhead,
            modifier = Modifier.testTag("letterpaper-confirm-mandatory"),
            contentDescription = tr(confirmText),
        )
        BasicText(
            text = confirmText,
            style = typography.body.copy(color = colors.ink),
        )
    }

    // Without a detection result no banner appears.
    val d = state.detection
    if (d != null) {
        // All three banners share one test tag, so a test finds whichever banner is shown.
        val bannerModifier = linePadding.testTag("letterpaper-detection")
        // Order matters: uncheckable letterpaper shows only the info banner even when the lists
        // hold entries, and missing items outrank found ones. A checkable result with both lists
        // empty shows no banner at all.
        when {
            !d.checkable ->
                Banner(
                    "Bei Bild-Briefpapier (und PDFs ohne lesbaren Text) kann JalleTix nicht prüfen, " +
                        "was darauf steht. Die Pflichtangaben-Fußzeile bleibt deshalb eingeschaltet, solange " +
                        "Sie nichts anderes bestätigen.",
                    RdBannerVariant.Info,
                    bannerModifier,
                )

            // Entries are joined with ", ", so two missing items read "A, B" in the warning.
            d.missing.isNotEmpty() ->
                Banner(
                    "Auf Ihrem Briefpapier wurde nicht gefunden: ${d.missing.joinToString(", ")}. " +
                        "Lassen Sie die Pflichtangaben-Fußzeile eingeschaltet.",
                    RdBannerVariant.Warning,
                    bannerModifier,
                )

            d.found.isNotEmpty() ->
                Banner(
                    "Auf Ihrem Briefpapier gefunden: ${d.found.joinToString(", ")}. " +
                        "Stehen auch Name, Anschrift und Bankverbindung darauf, können Sie die Fußzeile ausschalten.",
                    RdBannerVariant.Success,
                    bannerModifier,
                )
        }
    }
}
