package de.jalletix.app.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.domain.AppInfo
import de.jalletix.domain.update.ReleaseInfo
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * The forced-update screen: instead of the app, a centred panel stating that the old
 * version can no longer be used — data untouched — with a download button.
 * No close option at all.
 */
@Composable
private fun ForceUpdateScreen(release: ReleaseInfo) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Swallow clicks so they cannot reach the workspace behind.
    Box(
        Modifier.fillMaxSize().background(c.surface).rdClickable(onClick = {}, shape = RoundedCornerShape(0.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 460dp so the centred text stays a narrow, readable column on wide
        // windows. The 24dp padding keeps it off the edges on small ones.
        Column(
            Modifier.widthIn(max = 460.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppLogo(88.dp)
            BasicText(
                "Zeit für ein Update",
                style = t.editorTitle.copy(color = c.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
            )
            // Names both the running version from AppInfo and release.latestVersion, so the user
            // can see which install replaces which.
            BasicText(
                "Diese Version (${AppInfo.version}) kann nicht mehr sicher verwendet werden. Ihre Daten sind " +
                    "weiterhin auf diesem Computer und nichts ist verloren gegangen — installieren Sie " +
                    "JalleTix ${release.latestVersion}, um weiterzuarbeiten.",
                style = t.body.copy(color = c.text2, textAlign = TextAlign.Center),
            )
            // This is the screen's only action. It opens release.downloadUrl and dismisses
            // nothing, so the panel stays in place.
            PrimaryButton("Neue Version herunterladen", onClick = { AppLinks.open(release.downloadUrl) }, icon = "download")
        }
    }
}
