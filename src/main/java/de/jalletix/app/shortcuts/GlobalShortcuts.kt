package de.jalletix.app.shortcuts

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import de.jalletix.ui.components.RdOverlayStack
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * Dispatcher for the global keyboard shortcuts (⌘K palette, ⌘N/S/P/F, plus a
 * modal-safe Escape).
 *
 * "Ctrl" here means the platform's primary modifier: Meta (⌘) on macOS, Ctrl
 * elsewhere.
 *
 * Returns true when the event was consumed.
 */
fun handleGlobalShortcut(
    event: KeyEvent,
    isMac: Boolean,
    holder: ShortcutHandlersHolder,
    overlays: RdOverlayStack,
    onOpenPalette: () -> Unit,
): Boolean {
    // Key-up events are ignored, so a press and its release never both trigger an action.
    if (event.type != KeyEventType.KeyDown) return false

    // Escape closes the topmost open overlay — works even while one has focus.
    if (event.key == Key.Escape) {
        // Escape is consumed only if dismissTop reports it closed something; otherwise it falls
        // through to other handlers.
        return overlays.dismissTop()
    }

    // Every other shortcut stays inert while any modal overlay is mounted, so
    // shortcuts do not slip through to global navigation underneath an open dialog.
    if (overlays.isOpen) return false

    val primary = if (isMac) event.isMetaPressed else event.isCtrlPressed
    // Ctrl on macOS, Meta elsewhere; rejecting it keeps, say, Ctrl+K on a Mac from acting like ⌘K.
    val foreignPrimary = if (isMac) event.isCtrlPressed else event.isMetaPressed
    // Require the primary modifier alone: reject anything with another modifier
    // (e.g. shift) as well as AltGr chords.
    if (!primary || foreignPrimary || event.isAltPressed || event.isShiftPressed || event.isAltGraph) {
        return false
    }

    return when (event.key) {
        // The palette is always available, so this key is consumed even when no screen has
        // registered anything.
        Key.K -> { onOpenPalette(); true }
        // With no registered handler the event is left unconsumed, so the key still reaches other
        // handlers.
        Key.N -> holder.onNew?.let { it(); true } ?: false
        Key.S -> holder.onSave?.let { it(); true } ?: false
        Key.P -> holder.onPreview?.let { it(); true } ?: false
        Key.F -> holder.onFilter?.let { it(); true } ?: false
        else -> false
    }
}

// The AWT event is either the native event itself or reachable via a getNativeEvent() accessor.
private val KeyEvent.isAltGraph: Boolean
    get() {
        // If the reflective call is missing or throws, runCatching yields null and only the
        // key-code check below remains.
        val awt = (nativeKeyEvent as? AwtKeyEvent)
            ?: runCatching {
                nativeKeyEvent.javaClass.getMethod("getNativeEvent").invoke(nativeKeyEvent) as? AwtKeyEvent
            }.getOrNull()
        return awt?.isAltGraphDown == true || key.nativeKeyCode == AwtKeyEvent.VK_ALT_GRAPH
    }
