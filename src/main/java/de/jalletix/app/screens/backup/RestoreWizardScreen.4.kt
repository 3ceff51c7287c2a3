/*
 * Renders the step of the restore wizard where a backup is chosen. It shows a button to pick a
 * file and the name of the current file. When there are known backups, it lists up to six of them,
 * and the one matching the current file is highlighted and check-marked. When a header has been
 * read, a panel shows its metadata. All values come from RestoreWizardState and every choice goes
 * back out through the callbacks, so nothing here holds or changes state itself.
 */
package de.jalletix.app.screens.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.util.germanDateTime
import de.jalletix.app.util.humanSize
import de.jalletix.domain.backup.BackupEntry
import de.jalletix.domain.backup.BackupHeader
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

@Composable
private fun ChooseStep(
    state: RestoreWizardState,
    onChooseFile: () -> Unit,
    onSelectKnown: (BackupEntry) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    StepHeading("Sicherung wählen", "Wählen Sie eine JalleTix-Sicherung (.rdbackup) von dieser oder einer anderen Festplatte.")

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SecondaryButton("Datei auswählen …", onChooseFile, icon = "folder_open")
        // When state.file is null, a placeholder text is shown instead of a file name.
        BasicText(state.file?.name ?: "Keine Datei gewählt", style = t.small.copy(color = c.muted))
    }

    // The caption and the bordered list are left out entirely when known is empty.
    if (state.known.isNotEmpty()) {
        BasicText("Vorhandene Sicherungen dieser Firma", style = t.small.copy(color = c.muted, fontWeight = FontWeight.Medium))
        Column(Modifier.fillMaxWidth().border(BorderStroke(1.dp, c.borderCard), RoundedCornerShape(10.dp))) {
            // At most six known backups are listed.
            state.known.take(6).forEach { entry ->
                val selected = state.file == entry.file
                // A row counts as selected when its file equals state.file, so a file picked
                // through the button that equals a known entry's file also highlights that row.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (selected) c.selectedRow else c.surface)
                        .rdClickable({ onSelectKnown(entry) }, shape = RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon("inventory", size = 18.dp, tint = c.text2)
                    // weight(1f) lets the text column fill the remaining width, which keeps the
                    // check icon at the right edge.
                    Column(Modifier.weight(1f)) {
                        BasicText(germanDateTime(entry.createdAt), style = t.body.copy(color = c.ink, fontWeight = FontWeight.Medium))
                        BasicText("${entry.file.name} · ${humanSize(entry.sizeBytes)}", style = t.small.copy(color = c.muted))
                    }
                    if (selected) Icon("check", size = 16.dp, tint = c.toneGreenFg)
                }
                // A 1 dp divider follows every row, including the last one.
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.borderRow))
            }
        }
    }

    // The metadata panel appears only once a header is present.
    state.header?.let { Panel { ChooseStepHeaderContent(it) } }
}

@Composable
private fun ChooseStepHeaderContent(header: BackupHeader) {
    HeaderStat("Erstellt", germanDateTime(header.createdAt))
    // Any kind other than "PERFECT", including unexpected values, is labelled as a simple backup.
    HeaderStat("Art", if (header.kind == "PERFECT") "Vollständige Sicherung" else "Einfache Sicherung")
    HeaderStat("App-Version", header.appVersion)
    HeaderStat("Schema", "v${header.schemaVersion}")
    // Entries are joined in map iteration order. For example, {a=3, b=5} becomes "a: 3 · b: 5",
    // and an empty map gives an empty string.
    HeaderStat("Umfang", header.counts.entries.joinToString(" · ") { "${it.key}: ${it.value}" })
}
