package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.app.screens.settings.SettingsSecondary
import de.jalletix.pdf.germanName
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.theme.RdTheme

// Side panel of the PDF layout editor: the preview, block, page and hints sections,
// and the reset button with its hint.
@Composable
private fun SidePanel(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Fixed at 330 dp wide and vertically scrollable, since the selected-block and hints sections
    // make the panel's height vary.
    Column(
        modifier = Modifier
            .width(330.dp)
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .testTag("layout-panel"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PanelSection("Vorschau") {
            PreviewSectionContent(state, vm, typography, colors)
        }

        PanelSection("Blöcke") {
            BlocksSectionContent(state, vm)
        }

        // Shown only while a block is selected; its title is the block's German name, passed
        // through tr.
        state.selected?.let { block ->
            PanelSection(tr(block.germanName())) {
                SelectedBlockSectionContent(block, state, vm)
            }
        }

        PanelSection("Seite") {
            PageSectionContent(state, vm)
        }

        // Omitted entirely when there are no issues, rather than rendering an empty section.
        if (state.issues.isNotEmpty()) {
            PanelSection("Hinweise") {
                IssuesSectionContent(state, colors, typography)
            }
        }

        // Tighter 4 dp spacing keeps the hint visually attached to the reset button, apart from
        // the 14 dp section gaps.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(modifier = Modifier.testTag("layout-reset")) {
                SettingsSecondary(
                    if (state.letterhead) "Blöcke auf Standard zurücksetzen" else "Auf Standard zurücksetzen",
                    vm::resetToDefault,
                    // Only enabled while a reset would actually change the draft.
                    enabled = state.draft.normalized() != resetTarget(state.draft, state.letterhead),
                )
            }
            // Switches on state.letterhead like the button label above, so label and hint always
            // describe the same reset.
            val resetHint = if (state.letterhead) {
                "Setzt Blöcke und Größen auf das Standarddesign zurück. Der Druckbereich Ihres " +
                    "Briefpapiers (Ränder, Beginn und Ende des Inhalts, Rücksendezeile) bleibt; ihn " +
                    "stellen Sie unter Eigenes Briefpapier ein."
            } else {
                "Setzt alle Blöcke, Größen und den Textbereich auf das Standarddesign zurück."
            }
            BasicText(
                resetHint,
                modifier = Modifier.testTag("layout-reset-hint"),
                style = typography.small.copy(color = colors.muted),
            )
        }
    }
}
