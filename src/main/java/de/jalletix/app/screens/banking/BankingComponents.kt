/*
 * Shared display pieces for the bank reconciliation screens. The tone functions turn a match level
 * or a transaction status string into a background and foreground colour pair from the theme, and
 * TonePill draws such a pair as a rounded label. The other composables read colours and typography
 * from RdTheme at composition time and hold no state of their own. The import button gets the
 * Navigator from Koin, and the error banner turns an AppError into banner text.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.core.error.AppError
import de.jalletix.domain.banking.MatchLevel
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme

import org.koin.compose.koinInject

// =====================================================================
 // Bankabgleich — gemeinsame, rein darstellende Bausteine
 // =====================================================================
 
 val TopSuggestionBorder = Color(0xFFD9D5FB)
 
 val TopSuggestionBg = Color(0xFFFBFAFF)
 
 /**
  * The when is used as a value and has no else branch, so it must cover every MatchLevel; adding a
  * level will not compile until it is given a tone here.
  */
 fun levelTone(level: MatchLevel, c: RdColors): TonePair = when (level) {
     MatchLevel.HIGH -> TonePair(c.toneGreenBg, c.toneGreenFg)
     MatchLevel.POSSIBLE -> TonePair(c.toneAmberBg, c.toneAmberFg)
     MatchLevel.WEAK -> TonePair(c.toneGrayBg, c.toneGrayFg)
 }
 
 /** Kontrastiertes Status-Tag einer Transaktionsliste. */
 fun statusTone(status: String, c: RdColors): Pair<String, TonePair> = when (status) {
     "MATCHED" -> "Zugeordnet" to TonePair(c.toneGreenBg, c.toneGreenFg)
     "PARTIALLY_MATCHED" -> "Teilweise" to TonePair(c.toneAmberBg, c.toneAmberFg)
     "IGNORED" -> "Ignoriert" to TonePair(c.toneGrayBg, c.toneGrayFg)
     else -> "Offen" to TonePair(c.toneAmberBg, c.toneAmberFg)
 }
 
 /**
  * The caller's modifier comes first in the chain, so any size or padding the caller sets wraps
  * the coloured pill instead of sitting inside it.
  */
 @Composable
 fun TonePill(text: String, tone: TonePair, modifier: Modifier = Modifier) {
     // Only colour and weight are copied into the caption style, so the pill keeps the theme's
     // caption size.
     BasicText(
         text,
         modifier = modifier
             .background(tone.bg, RoundedCornerShape(20.dp))
             .padding(horizontal = 9.dp, vertical = 3.dp),
         style = RdTheme.typography.caption.copy(color = tone.fg, fontWeight = FontWeight.Medium),
     )
 }
 
 /** Sichtbarer Zuordnungsgrund je Kandidat. */
 @Composable
 fun ReasonChip(text: String) {
     val c = RdTheme.colors
     val t = RdTheme.typography
     // The chip background is a fixed colour, while the icon tint and the text colour follow the
     // theme.
     Row(
         modifier = Modifier
             .background(Color(0xFFF2F2EF), RoundedCornerShape(5.dp))
             .padding(horizontal = 7.dp, vertical = 3.dp),
         horizontalArrangement = Arrangement.spacedBy(4.dp),
         verticalAlignment = Alignment.CenterVertically,
     ) {
         Icon("check", size = 12.dp, tint = c.okIcon)
         BasicText(text, style = t.caption.copy(color = c.text2))
     }
 }
 
 /** Feld mit Label oben. */
 @Composable
 fun LabeledField(
     label: String,
     modifier: Modifier = Modifier,
     content: @Composable () -> Unit,
 ) {
     val c = RdTheme.colors
     val t = RdTheme.typography
     // The label sits 5dp above whatever the content slot emits, since content() is called inside
     // the same Column.
     Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
         BasicText(label, style = t.caption.copy(color = c.muted, fontWeight = FontWeight.Medium))
         content()
     }
 }
 
 /** CTA, der in den Kontoauszug-Import führt. */
 @Composable
 fun ImportStatementCta() {
     // The Navigator is resolved during composition, and the click lambda captures that instance
     // for the push.
     val nav = koinInject<Navigator>()
     PrimaryButton(
         "Kontoauszug importieren",
         onClick = { nav.push(Route.BankImportWizard) },
         icon = "upload_file",
     )
 }

/** An error as a banner: what went wrong as its title, why and what to do as its text. */
@Composable
fun ErrorBanner(error: AppError) {
    // Blank why or action parts are dropped before joining with one space, so a message with only
    // a why gets no stray trailing space.
    Banner(listOf(error.why, error.action).filter { it.isNotBlank() }.joinToString(" "), RdBannerVariant.Error, title = error.what)
}
