package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import de.jalletix.model.invoice.PdfLayoutBlock

/**
 * Druck auf einen Block im Overlay fokussiert ihn. Ist der Block
 * bearbeitbar, verschiebt Ziehen ihn; sonst wird er nur ausgewählt
 * und bis zum Loslassen gewartet.
 */
internal suspend fun AwaitPointerEventScope.blockOverlayTapOrDrag(
    caps: LayoutCaps,
    vm: PdfLayoutEditorViewModel,
    block: PdfLayoutBlock,
    onFocus: () -> Unit,
    ppm: () -> Float,
) {
        val down = awaitFirstDown()
        // Consumed so outer tap detectors do not treat this press as their own.
        down.consume()
        onFocus()
        if (caps.any) {
          vm.beginDrag(block, DragMode.MOVE)
          var acc = Offset.Zero
          // dragBy gets the total offset since the press, not the last step, divided by ppm; e.g.
          // 30 px at ppm 3 gives 10.
          drag(down.id) { change ->
            acc += change.positionChange()
            change.consume()
            // Read on every change, so a new ppm takes effect mid-drag.
            val m = ppm()
            vm.dragBy(acc.x / m, acc.y / m)
          }
          vm.endDrag()
        } else {
          vm.select(block)
          waitForUpOrCancellation()
        }
}
