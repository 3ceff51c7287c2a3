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

/**
 * Eckpunkt-Griff eines Elements: ein 12.dp grosser Block an [at], dessen Ziehgesten
 * (je Geste ueber awaitEachGesture) an das ViewModel weitergereicht werden.
 */
@Composable
private fun BoxScope.ResizeHandle(
    at: Alignment,
    mode: DragMode,
    tag: String,
    color: Color,
    block: PdfLayoutBlock,
    vm: PdfLayoutEditorViewModel,
    ppm: Float,
    requestFocus: () -> Unit,
) {
    // Rebuilt whenever a key changes, so a drag always works with the current block, mode, scale
    // ppm and focus callback instead of stale captured values.
    val gesture: PointerInputEventHandler = remember(requestFocus, vm, block, mode, ppm) {
        PointerInputEventHandler {
            // Each gesture runs to the end with all pointers lifted before the next one starts.
            awaitEachGesture {
                resizeHandleGesture(requestFocus, vm, block, mode, ppm)
            }
        }
    }
    // Keyed on block and mode, so changing either restarts pointer input.
    Box(
        Modifier.align(at).size(12.dp).background(color).testTag(tag).pointerInput(block, mode, gesture),
    )
}
