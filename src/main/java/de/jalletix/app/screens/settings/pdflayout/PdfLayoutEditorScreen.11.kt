package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import de.jalletix.model.invoice.PdfAddressForm
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.model.invoice.PdfPageNumberPosition
import de.jalletix.pdf.PdfBlockRect
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.SegmentedControl
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import kotlin.math.roundToInt

// Lage des Block-Rahmens auf der Vorschau: Millimeter × Pixel pro Millimeter.
private fun Density.blockOverlayOffset(rect: PdfBlockRect, ppm: Float): IntOffset =
    IntOffset((rect.xMm * ppm).roundToInt(), (rect.yMm * ppm).roundToInt())

private fun SemanticsPropertyReceiver.blockOverlaySemantics(name: String, rect: PdfBlockRect) {
    contentDescription = tr(name)
    // Only position and width are announced; height is left out of the spoken state.
    stateDescription = "x ${fmt(rect.xMm)} mm, y ${fmt(rect.yMm)} mm, ${fmt(rect.widthMm)} mm"
}

// Gestrichelter Rahmen um den Block.
private fun DrawScope.blockOverlayBorder(border: Color) {
    // Dashes are 10 px drawn and 7 px gap, so the pattern repeats every 17 px along a 2 px stroke.
    drawRect(border, style = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 7f))))
}

@Composable
private fun PreviewSection(
    state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel,
    type: RdTypography, colors: RdColors,
) {
    // Falls back to the first choice when previewId matches none, so choices must hold at least
    // one entry or first() throws.
    val choices = state.choices; val sel = choices.firstOrNull { it.id == state.previewId } ?: choices.first()
    RdDropdown(sel, choices, { vm.choosePreview(it.id) },
        { tr(it.label) }, Modifier.testTag("layout-preview-choice"), "Vorschau mit echter Rechnung")
    BasicText("Wählen Sie eine ausgestellte Rechnung, um das Layout mit echten Daten zu prüfen. Sie wird nur angezeigt und nicht verändert.",
        style = type.caption.copy(color = colors.muted))
}

@Composable
private fun BlockList(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    // Rows appear in LIST_BLOCKS order.
    LIST_BLOCKS.forEach { b -> BlockRow(b, state, vm) }
}

@Composable
private fun SelectedBlockEntry(b: PdfLayoutBlock, state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    SelectedBlock(b, state, vm)
}

@Composable
private fun AddressFormSection(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    // Every entry other than FORM_B is labelled "Form A".
    SegmentedControl(PdfAddressForm.entries, state.draft.addressForm, vm::setAddressForm, { if (it == PdfAddressForm.FORM_B) "Form B" else "Form A" }, Modifier.testTag("layout-address-form"))
}

@Composable
private fun PageNumberSection(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    // The when has no else branch, so a new position will not compile until it gets a label here.
    SegmentedControl(PdfPageNumberPosition.entries, state.draft.pageNumberPosition, vm::setPageNumberPosition, { when (it) { PdfPageNumberPosition.TOP_RIGHT -> "Oben"; PdfPageNumberPosition.BOTTOM_CENTER -> "Unten"; PdfPageNumberPosition.FOOTER_RIGHT -> "Fußzeile" } }, Modifier.testTag("layout-pagenumber-position"))
}
