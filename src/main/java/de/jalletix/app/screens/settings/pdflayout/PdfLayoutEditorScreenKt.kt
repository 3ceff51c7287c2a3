/*
 * Renders two pieces of the PDF layout editor: a corner handle for resizing a block on the page
 * preview, and one row per layout block in the side list. The handle hands each drag gesture to
 * resizeHandleDrag along with the view model, block, drag mode and the ppm scale. The row reads
 * the editor state for the current page (the block's rect, the selection, the letterhead flag and
 * the page number) and derives from it whether the toggle is enabled, which note to show and
 * whether the name is dimmed. A click on the row calls vm.select, and the toggle calls
 * vm.setVisible.
 */
package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.model.invoice.PdfLayoutBlock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontWeight
import de.jalletix.pdf.germanName
import de.jalletix.ui.components.RdToggle
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.theme.RdTheme

/**
 * Eckpunkt-Griff eines Elements: ein 12.dp grosser Block an [at], dessen Ziehgesten
 * (je Geste ueber awaitEachGesture) an das ViewModel weitergereicht werden.
 */
@Composable
internal fun BoxScope.ResizeHandle(
    at: Alignment,
    mode: DragMode,
    tag: String,
    color: Color,
    block: PdfLayoutBlock,
    vm: PdfLayoutEditorViewModel,
    ppm: Float,
    requestFocus: () -> Unit,
) {
    // The handler is keyed on every value it captures, so a drag always uses the current block,
    // mode and ppm; without these keys a changed scale or block would keep feeding stale values
    // into resizeHandleDrag.
    val gesture: PointerInputEventHandler = remember(requestFocus, vm, block, mode, ppm) {
        PointerInputEventHandler {
            awaitEachGesture {
                resizeHandleDrag(requestFocus, vm, block, mode, ppm)
            }
        }
    }
    // pointerInput is also keyed on the handler, so the gesture coroutine restarts whenever
    // remember produces a new handler.
    Box(
        Modifier.align(at).size(12.dp).background(color).testTag(tag).pointerInput(block, mode, gesture),
    )
}

/**
 * Lists one block with its visibility switch, its German name and an optional note explaining why
 * the switch is locked or the block is absent.
 */
@Composable
internal fun BlockRow(
    block: PdfLayoutBlock,
    state: PdfLayoutEditorState,
    vm: PdfLayoutEditorViewModel,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val rect = state.rect(block)
    // Selection is a plain equality check against state.selected, so only the matching block's row
    // gets the highlighted background.
    val selected = state.selected == block
    // Mit Briefpapier stammen Logo, Fußzeile und Firmenkopf vom Briefbogen
    val letterheadHidden = state.letterhead && (
        block == PdfLayoutBlock.LOGO || block == PdfLayoutBlock.FOOTER ||
            block == PdfLayoutBlock.COMPANY_HEADER
        )
    // Schaltbar nur, wenn platzierbar, keine Pflichtangabe, nicht durch das Briefpapier gesperrt
    // und auf dieser Seite vorhanden (Falzmarken gelten immer)
    val toggleable = block.placeable && !block.alwaysVisible &&
        !letterheadHidden &&
        (rect != null || block == PdfLayoutBlock.FOLD_MARKS)
    // The order of the branches decides which note wins. ADDRESS comes first, so it shows the DIN
    // note even if it is also alwaysVisible, and an alwaysVisible block reads as mandatory even
    // under letterhead. Fold marks without a rect get no note.
    val note = when {
        block == PdfLayoutBlock.ADDRESS -> "fest (DIN 5008)"
        block.alwaysVisible -> "Pflichtangabe"
        letterheadHidden -> "vom Briefpapier"
        rect == null && block != PdfLayoutBlock.FOLD_MARKS -> "nicht vorhanden"
        else -> null
    }
    // Falzmarken zählen nur auf der ersten Seite als vorhanden
    val onThisPage = rect != null || (block == PdfLayoutBlock.FOLD_MARKS && state.page == 1)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.activeNav else Color.Transparent, RoundedCornerShape(7.dp))
            .testTag("layout-list-${block.name}")
            .rdClickable(onClick = { vm.select(block) }, selected = selected, shape = RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checked state comes from state.shown regardless of enabled, so a locked block still
        // shows whether it is currently visible.
        RdToggle(
            checked = state.shown(block),
            onCheckedChange = { v -> vm.setVisible(block, v) },
            enabled = toggleable,
            label = tr(block.germanName()),
            modifier = Modifier.testTag("layout-visible-${block.name}"),
        )
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The name is dimmed when the block is absent from this page. For example, fold marks
            // on page 2 appear faint even though their toggle stays enabled.
            BasicText(
                block.germanName(),
                style = typography.body.copy(
                    color = if (onThisPage) colors.ink else colors.faint,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                ),
                maxLines = 1,
            )
            // Only blocks that are toggleable and present on the page end up with a null note and
            // a single line.
            if (note != null) {
                BasicText(
                    note,
                    style = typography.caption.copy(color = colors.muted),
                )
            }
        }
    }
}
