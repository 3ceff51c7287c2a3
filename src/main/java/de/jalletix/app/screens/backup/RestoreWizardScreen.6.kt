package de.jalletix.app.screens.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

// Restore step: the mode cards, the target list and the confirmation field
// shown when an existing company is replaced.
@Composable
private fun RestoreStep(state: RestoreWizardState, onMode: (RestoreMode) -> Unit, onTarget: (String) -> Unit, onTyped: (String) -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    StepHeading("Wiederherstellen", "Wie soll die Sicherung übernommen werden?")
    ModeCard(
        selected = state.mode == RestoreMode.NEW,
        title = "Als neue Firma wiederherstellen",
        sub = "Empfohlen. Ihre bestehenden Firmen bleiben unverändert; die Sicherung erscheint als weitere Firma.",
    ) { onMode(RestoreMode.NEW) }
    // This card is enabled only when at least one existing company can be replaced, so REPLACE is
    // offered only when the target list has entries.
    ModeCard(
        selected = state.mode == RestoreMode.REPLACE,
        title = "Bestehende Firma ersetzen",
        sub = "Die aktuellen Daten der gewählten Firma werden durch die Sicherung ersetzt. Der bisherige Stand wird als Kopie im Datenordner aufbewahrt.",
        enabled = state.targets.isNotEmpty(),
    ) { onMode(RestoreMode.REPLACE) }
    // The target list and name confirmation appear only in REPLACE mode, because restoring as a
    // new company overwrites nothing and needs no target.
    if (state.mode == RestoreMode.REPLACE) {
        Column(Modifier.padding(start = 30.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicText("Zu ersetzende Firma", style = typography.small.copy(color = colors.muted, fontWeight = FontWeight.Medium))
            // The highlighted row is the one whose id equals state.targetId. A click only reports
            // the id through onTarget, so the selection lives in the caller's state.
            state.targets.forEach { co ->
                val sel = co.id == state.targetId
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (sel) colors.selectedRow else colors.surface, RoundedCornerShape(8.dp))
                        .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(8.dp))
                        .rdClickable(onClick = { onTarget(co.id) }, shape = RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (sel) "radio_button_checked" else "radio_button_unchecked", size = 18.dp, color = colors.ink)
                    BasicText(co.name, style = typography.body.copy(color = colors.ink))
                }
            }
            // targetName stays null until a target is chosen. Until then the banner shows no name
            // to type.
            Banner(
                "Zur Bestätigung den Namen der Firma eingeben: „${state.targetName ?: ""}“",
                variant = RdBannerVariant.Warning,
                title = "Diese Aktion ersetzt Daten",
            )
            // The typed text is held in state.typedName and changed only through onTyped. The
            // target's name serves as the placeholder.
            RdTextField(
                value = state.typedName,
                onValueChange = onTyped,
                modifier = Modifier.fillMaxWidth(),
                placeholder = state.targetName,
            )
        }
    }
    // The progress banner is shown in either mode while state.busy is set.
    if (state.busy) {
        Banner("Sicherung wird wiederhergestellt …", variant = RdBannerVariant.Info)
    }
}
