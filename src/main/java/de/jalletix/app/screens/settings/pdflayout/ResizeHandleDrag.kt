/*
 * Handles a resize-handle gesture from first press to release, driving one view-model drag in the
 * given fixed mode.
 */
package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import de.jalletix.model.invoice.PdfLayoutBlock

/**
 * Drag eines Resize-Handles: wie [blockOverlayTapOrDrag], aber mit
 * festem [DragMode] (Kante) statt [DragMode.MOVE].
 */
internal suspend fun AwaitPointerEventScope.resizeHandleDrag(
    requestFocus: () -> Unit,
    vm: PdfLayoutEditorViewModel,
    block: PdfLayoutBlock,
    mode: DragMode,
    ppm: Float,
) {
        val down = awaitFirstDown()
        down.consume()
        requestFocus()
        vm.beginDrag(block, mode)
        var acc = Offset.Zero
        // acc sums every movement since the press, so dragBy gets the total offset divided by ppm,
        // not a per-event step. For example, 40 px with ppm 4 gives 10.
        drag(down.id) { change ->
          acc += change.positionChange()
          change.consume()
          vm.dragBy(acc.x / ppm, acc.y / ppm)
        }
        vm.endDrag()
}
