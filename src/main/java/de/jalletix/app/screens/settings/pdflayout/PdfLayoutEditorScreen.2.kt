package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.overlays.ConfirmDialog
import de.jalletix.app.screens.settings.FeedbackLine
import de.jalletix.app.screens.settings.SettingsPrimary
import de.jalletix.app.screens.settings.SettingsSecondary
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.SegmentedControl
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Editor body for the PDF layout: header with page toggle and undo/redo, the page canvas beside a
 * side panel, then feedback and save/cancel.
 */
@Composable
fun PdfLayoutEditorBody(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Holds the navigation held back by the leave guard. A non-null value shows the discard
    // dialog, and the guard needs the state object itself to set it.
    val pendingLeaveState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingLeave by pendingLeaveState
    // Lets the guard, registered once per navigator, read the current dirty flag without being
    // re-registered on each change.
    val dirty = rememberUpdatedState(state.dirty)
    // Holds back navigation while there are unsaved changes and asks for confirmation instead.
    DisposableEffect(navigator) { registerLeaveGuard(navigator, dirty, pendingLeaveState, this) }
    // Uses the same condition as the Speichern button, so the shortcut and the button are enabled
    // together.
    val save: (() -> Unit)? = if (state.dirty && !state.blocked && !state.saving) ({ vm.save() }) else null
    RegisterShortcuts(onSave = save)
    Column(modifier = Modifier.fillMaxSize().padding(start = 28.dp, top = 20.dp, end = 28.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                BasicText("Layout anpassen", style = typography.pageTitle.copy(color = colors.ink))
                BasicText("Ziehen Sie die Blöcke auf der Seite an die gewünschte Stelle. Die Vorschau zeigt die echte Seite; Rechnungen, die Sie schon ausgestellt haben, ändern sich nicht.", style = typography.small.copy(color = colors.muted))
            }
            SegmentedControl(options = listOf(1, 2), value = state.page, onChange = { vm.setPage(it) }, label = { pageLabel(it) }, modifier = Modifier.testTag("layout-page-toggle"))
            IconAction(icon = "undo", label = "Rückgängig", tag = "layout-undo", enabled = state.canUndo, onClick = { vm.undo() })
            IconAction(icon = "redo", label = "Wiederholen", tag = "layout-redo", enabled = state.canRedo, onClick = { vm.redo() })
        }
        // Takes all the height left between the header and footer rows.
        Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) { PageCanvas(state = state, vm = vm) }
            SidePanel(state = state, vm = vm)
        }
        FeedbackLine(feedback = state.feedback)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            if (state.dirty) {
                BasicText("Ungespeicherte Änderungen", modifier = Modifier.testTag("layout-dirty"), style = typography.small.copy(color = colors.muted))
            }
            Box(modifier = Modifier.testTag("layout-cancel")) {
                // While there are unsaved changes, this goes through the leave guard, so the
                // discard dialog appears instead of leaving at once.
                SettingsSecondary(label = if (state.dirty) "Abbrechen" else "Schließen", onClick = { navigator.back() })
            }
            Box(modifier = Modifier.testTag("layout-save")) {
                SettingsPrimary(label = "Speichern", onClick = { vm.save() }, enabled = state.dirty && !state.blocked && !state.saving)
            }
        }
    }
    // A local copy lets the dialog callbacks use a non-null action.
    val leave = pendingLeave
    if (leave != null) {
        // Cancelling clears the held-back navigation, which closes the dialog and keeps the editor
        // open.
        ConfirmDialog(title = "Änderungen verwerfen?", body = "Ihre Änderungen am Layout sind noch nicht gespeichert. Wenn Sie jetzt gehen, gehen sie verloren.", confirmLabel = "Verwerfen", cancelLabel = "Weiter bearbeiten", onConfirm = { confirmLeave(leave, pendingLeaveState) }, onCancel = { pendingLeave = null })
    }
}
