package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.pdf.PdfLayoutSeverity
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

@Composable
private fun SidePanelFields(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    LabeledControl("Adressfenster (DIN 5008)") { SidePanelAddressWindow(state, vm) }
    LabeledControl("Seitenzahl") { SidePanelPageNumber(state, vm) }
    // The content-bottom field is offered only while a letterhead is active.
    if (state.letterhead) {
        // Without an explicit value, the content ends at the bottom edge of the body block.
        val bottom = state.rect(PdfLayoutBlock.BODY)?.let { it.yMm + it.heightMm }
        LabeledControl("Inhalt endet bei (mm)") {
            // With neither a draft value nor a BODY rectangle, valueMm is null. remember(vm) keeps
            // one commit lambda across recompositions and replaces it only when the view model
            // changes.
            MmInput(
                tag = "layout-field-bottom",
                valueMm = state.draft.bottomMm ?: bottom,
                enabled = true,
                onCommit = remember(vm) { { v: Float -> vm.setBottomMm(v) } },
            )
        }
    }
}

@Composable
private fun SidePanelIssues(state: PdfLayoutEditorState, colors: RdColors, typography: RdTypography) {
    Column(modifier = Modifier.testTag("layout-issues"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no issues the column renders empty.
        state.issues.forEach { issue ->
            val blocking = issue.severity == PdfLayoutSeverity.BLOCKING
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Every severity other than BLOCKING is drawn as a warning.
                Icon(if (blocking) "block" else "warning", null, 16.dp, if (blocking) colors.toneRedFg else colors.warnIcon)
                // Only issues on page 2 get the "Folgeseiten" prefix; issues on every other page
                // show the bare message.
                BasicText(
                    text = if (issue.page == 2) "Folgeseiten: ${issue.message}" else issue.message,
                    style = typography.small.copy(color = if (blocking) colors.toneRedFg else colors.ink),
                )
            }
        }
    }
}

private fun BlockRowVisibility(vm: PdfLayoutEditorViewModel, block: PdfLayoutBlock, visible: Boolean) { vm.setVisible(block, visible) }
private fun SelectedBlockXCommit(vm: PdfLayoutEditorViewModel, block: PdfLayoutBlock, value: Float) { vm.setField(block, LayoutField.X, value) }
