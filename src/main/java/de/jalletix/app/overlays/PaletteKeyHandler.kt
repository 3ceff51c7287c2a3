/*
 * Handles palette keyboard input on key-down only: Down and Up move the selection by one step
 * through onMove, and Enter opens the selected entry.
 */
package de.jalletix.app.overlays

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

private class PaletteKeyHandler(
    private val onMove: (Int) -> Unit,
    private val state: PaletteState,
    private val onOpen: (PaletteEntry) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up and other event types return false, so the palette does not consume them.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.DirectionDown -> { onMove(1); true }
            Key.DirectionUp -> { onMove(-1); true }
            Key.Enter, Key.NumPadEnter -> {
                // If the selection is out of range, nothing opens, yet the key still counts as
                // handled.
                state.entries.getOrNull(state.selected)?.let(onOpen); true
            }
            else -> false
        }
    }
}
