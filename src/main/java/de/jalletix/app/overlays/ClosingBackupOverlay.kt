package de.jalletix.app.overlays

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.Spinner
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

import kotlinx.coroutines.delay

/**
 * Backup-then-exit screen. Shown while the data is backed up before the app closes.
 * Offers a single escape hatch — exit immediately without waiting.
 *
 * Mandatory (the modal's close action does nothing); the only way out is the explicit
 * "Überspringen und beenden" escape hatch.
 */
@Composable
fun ClosingBackupOverlay(onSkip: () -> Unit) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // An empty onDismiss leaves the modal with no dismiss path of its own.
    Modal(onDismiss = {}, width = 420.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            BasicText(
                "Datensicherung beim Beenden …",
                style = t.sectionTitle.copy(color = c.ink, fontWeight = FontWeight.SemiBold),
            )
            BasicText(
                "JalleTix sichert Ihre Daten und wird danach geschlossen. " +
                    "Das dauert meist nur wenige Sekunden.",
                style = t.small.copy(color = c.muted),
            )
            // Elapsed-time indicator so the user sees the app is working. A backup that
            // runs long still counts up instead of looking hung; the escape hatch below
            // stays available the whole time.
            var seconds by remember { mutableIntStateOf(0) }
            // Keyed on Unit, so the loop starts once and is not restarted when the changing count
            // recomposes this block. It ends only when the overlay leaves composition and its
            // coroutine is cancelled.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(1_000)
                    seconds++
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spinner(size = 18.dp)
                // The count stays hidden for the first two ticks, so a quick backup shows no
                // number. It appears from the second tick, for example "Sicherung läuft … (5 s)".
                // It counts one-second delays since the overlay appeared, so it may drift slightly
                // behind wall-clock time.
                BasicText(
                    if (seconds < 2) "Sicherung läuft …" else "Sicherung läuft … ($seconds s)",
                    style = t.small.copy(color = c.text2),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                SecondaryButton("Überspringen und beenden", onClick = onSkip)
            }
        }
    }
}
