/*
 * Three stateless Compose dialogs for backup setup: showing a new recovery key, choosing how
 * backups are protected, and choosing where they are stored. Each one wraps the shared Modal
 * around a title, an explanatory text and a right-aligned button row, styled from RdTheme. None of
 * them holds state or closes itself. Every choice goes back through a callback, so the caller
 * decides what happens next and must stop composing the dialog to hide it.
 */
package de.jalletix.app.screens.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/** Zeigt den frischen Wiederherstellungsschlüssel zum Notieren/Drucken/Speichern; ohne Schließen per Außenklick. */
@Composable
fun RecoveryKeyDialog(code: String, onSaveAsFile: () -> Unit, onDone: () -> Unit) {
    val c = RdTheme.colors; val t = RdTheme.typography
    // The empty onDismiss means any dismiss request from Modal is ignored. The key is shown only
    // this once, so the user can leave only through one of the two buttons.
    Modal(onDismiss = {}, width = 500.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText("Ihr Wiederherstellungsschlüssel", style = t.sectionTitle.copy(color = c.ink, fontWeight = FontWeight.SemiBold))
            BasicText(
                "Alle neuen Sicherungen werden mit diesem Schlüssel verschlüsselt. Damit " +
                    "lassen sie sich auf jedem Rechner wiederherstellen. Bitte ausdrucken oder " +
                    "notieren und getrennt vom Computer aufbewahren – er wird nur jetzt angezeigt.",
                style = t.small.copy(color = c.muted),
            )
            // The key is shown exactly as passed in, with no grouping or formatting added here.
            BasicText(code, style = t.mono.copy(color = c.ink, fontWeight = FontWeight.SemiBold))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
                // Saving to a file leaves the dialog open, so the key stays visible until onDone
                // leads the caller to remove it.
                SecondaryButton("Als Textdatei speichern…", onClick = onSaveAsFile)
                // Tapping this only calls onDone; the dialog stays on screen until the caller
                // stops showing it.
                PrimaryButton("Ich habe den Schlüssel notiert", onClick = onDone)
            }
        }
    }
}

/** Auswahl, ob Sicherungen mit Passwort oder Wiederherstellungsschlüssel geschützt werden. */
@Composable
fun ChooseProtectionDialog(
    onPassword: () -> Unit,
    onRecoveryKey: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = RdTheme.colors; val t = RdTheme.typography
    // Unlike RecoveryKeyDialog, a dismiss here is wired to onDismiss, the same callback as the
    // cancel button below, so both leave setup unchanged.
    Modal(onDismiss = onDismiss, width = 520.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText("Sicherungen schützen", style = t.sectionTitle.copy(color = c.ink, fontWeight = FontWeight.SemiBold))
            BasicText(
                "Damit Sicherungen auch auf einem neuen oder anderen Rechner wiederhergestellt " +
                    "werden können, werden sie mit einem Backup-Passwort oder einem ausdruckbaren " +
                    "Wiederherstellungsschlüssel verschlüsselt. Automatische Sicherungen verwenden " +
                    "ihn ohne Nachfrage (im Schlüsselbund zwischengespeichert).",
                style = t.small.copy(color = c.muted),
            )
            // The End arrangement pushes all three buttons to the right edge, keeping the primary
            // password action at the far right.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
                SecondaryButton("Abbrechen", onClick = onDismiss)
                SecondaryButton("Wiederherstellungsschlüssel erzeugen", onClick = onRecoveryKey)
                PrimaryButton("Passwort festlegen", onClick = onPassword)
            }
        }
    }
}

/** Fragt nach dem Sicherungsordner; weist bei [sameVolume] auf das gemeinsame Laufwerk mit den Firmendaten hin. */
@Composable
fun ChooseFolderDialog(
    sameVolume: Boolean,
    onChoose: () -> Unit,
    onKeep: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = RdTheme.colors; val t = RdTheme.typography
    // There is no cancel button, so onDismiss fires only through Modal; keeping the default folder
    // is the separate onKeep choice.
    Modal(onDismiss = onDismiss, width = 500.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText("Wohin sollen Sicherungen gespeichert werden?", style = t.sectionTitle.copy(color = c.ink, fontWeight = FontWeight.SemiBold))
            BasicText(
                (if (sameVolume) "Der Standardordner liegt auf demselben Laufwerk wie Ihre Firmendaten. " else "") +
                    "Fällt der Datenträger aus oder geht der Rechner verloren, sind sonst auch die " +
                    "Sicherungen weg. Wählen Sie am besten einen USB-Stick, eine externe Festplatte " +
                    "oder ein Netzlaufwerk.",
                style = t.small.copy(color = c.muted),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
                SecondaryButton("Vorerst im Firmenordner sichern", onClick = onKeep)
                PrimaryButton("Ordner wählen…", onClick = onChoose)
            }
        }
    }
}
