package de.jalletix.app.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.domain.AppInfo
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/** Inhalt des Über-Dialogs: Logo, Name, Version, Beschreibung, Links, Copyright und Schließen-Knopf. */
@Composable
private fun aboutDialogContent(
    colors: RdColors,
    typography: RdTypography,
    onCheckUpdates: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Children are centered horizontally, so the closing row below fills the full width to let
    // Arrangement.End still push its button to the right edge.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Logo auf einem Verlauf von subtle nach surface.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(colors.subtle, colors.surface)))
                .padding(top = 26.dp, bottom = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The gradient box is 96 + 26 + 18 = 140 dp tall; clip precedes background, so the
            // gradient takes the 12 dp rounded corners.
            AppLogo(96.dp)
        }

        BasicText(
            "JalleTix",
            style = typography.editorTitle.copy(color = colors.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
        )
        // Versions-Kapsel.
        BasicText(
            "Version ${AppInfo.version}",
            modifier = Modifier
                .padding(top = 4.dp)
                .background(colors.subtle, RoundedCornerShape(20.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
            style = typography.small.copy(color = colors.muted),
        )
        // Feste Höchstbreite erzwingt den Umbruch der Beschreibung, zentriert.
        BasicText(
            "Rechnungen und Buchhaltung für Selbstständige — lokal, verschlüsselt, offline.",
            modifier = Modifier.padding(top = 14.dp).widthIn(max = 300.dp),
            style = typography.small.copy(color = colors.text2, textAlign = TextAlign.Center),
        )

        // Links zur Website, zu den häufigen Fragen (Browser) und — außerhalb
        // des App Stores — die manuelle Update-Prüfung.
        Row(
            modifier = Modifier.padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AboutLink("public", "Website", { AppLinks.open("https://app.example") })
            AboutLink("help", "Häufige Fragen", { AppLinks.open("https://app.example/faq") })
            // Only builds outside the App Store get the manual update check; in App Store builds
            // the row holds just two links and onCheckUpdates is never invoked from here.
            if (!AppInfo.isAppStore) {
                AboutLink("system_update", "Nach Updates suchen", onCheckUpdates)
            }
        }

        BasicText(
            "© 2026 Musterfirma · Alle Rechte vorbehalten",
            modifier = Modifier.padding(top = 20.dp),
            style = typography.caption.copy(color = colors.textFaint),
        )

        // Schließen-Knopf rechtsbündig.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // onDismiss is passed straight through, so closing the dialog is left to the caller.
            SecondaryButton("Schließen", onDismiss)
        }
    }
}

/** Übernimmt den gewählten Wert in [dontRemind]. */
private fun updateDialogLambda(dontRemind: MutableState<Boolean>, value: Boolean) {
    // Assigns instead of toggling, so repeated calls with the same value leave the state
    // unchanged; writing the MutableState lets composables that read it recompose.
    dontRemind.value = value
}
