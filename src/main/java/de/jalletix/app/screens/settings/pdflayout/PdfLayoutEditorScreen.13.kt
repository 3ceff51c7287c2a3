package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusState
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.pdf.PdfBlockRect

/** A manual field for a block's X in mm, applied through [PdfLayoutEditorViewModel.setField]. */
@Composable
private fun SelectedBlockXField(
    rect: PdfBlockRect,
    caps: LayoutCaps,
    vm: PdfLayoutEditorViewModel,
    block: PdfLayoutBlock,
) {
    // Keyed on vm and block, so the commit lambda stays the same across recompositions and is
    // rebuilt only when another block is selected.
    MmInput(
        tag = "layout-field-x",
        valueMm = rect.xMm,
        enabled = caps.moveX,
        onCommit = remember(vm, block) { { v: Float -> vm.setField(block, LayoutField.X, v) } },
    )
}

/** A manual field for a block's top edge Y in mm, applied through [PdfLayoutEditorViewModel.setField]. */
@Composable
private fun SelectedBlockYField(
    rect: PdfBlockRect,
    caps: LayoutCaps,
    vm: PdfLayoutEditorViewModel,
    block: PdfLayoutBlock,
) {
    MmInput(
        tag = "layout-field-y",
        valueMm = rect.yMm,
        enabled = caps.moveY,
        onCommit = remember(vm, block) { { v: Float -> vm.setField(block, LayoutField.Y, v) } },
    )
}

/** A manual field for a block's width in mm, applied through [PdfLayoutEditorViewModel.setField]. */
@Composable
private fun SelectedBlockWidthField(
    rect: PdfBlockRect,
    caps: LayoutCaps,
    vm: PdfLayoutEditorViewModel,
    block: PdfLayoutBlock,
) {
    MmInput(
        tag = "layout-field-width",
        valueMm = rect.widthMm,
        enabled = caps.resizeWidth,
        onCommit = remember(vm, block) { { v: Float -> vm.setField(block, LayoutField.WIDTH, v) } },
    )
}

// Commits the buffered text once the field loses focus, if it differs from the shown value.
private fun mmInputFocusChanged(
    shown: String,
    text: MutableState<String>,
    onCommit: (Float) -> Unit,
    version: MutableIntState,
    state: FocusState,
) {
    // Commits only on focus loss and only when the buffered text differs from the shown value, so
    // tabbing through a field without editing sends no setField call.
    if (!state.hasFocus && mmInputText(text) != shown) commitMmInput(text, shown, onCommit, version)
}

/**
 * A minus sign is dropped, so negative values cannot be typed; for example "12,5mm" becomes
 * "12,5", and anything beyond six kept characters is cut off.
 */
private fun mmInputFilter(text: MutableState<String>, input: String) {
    // Keep digits and decimal separators, cap length.
    val clean = input.filter { it.isDigit() || it == '.' || it == ',' }.take(6)
    setMmInputText(text, clean)
}
