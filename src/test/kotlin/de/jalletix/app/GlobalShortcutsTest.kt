/*
 * Drives handleGlobalShortcut with synthetic key events built from AWT events. The handler holder
 * and overlay stack are shared, and each palette request is counted. The tests check which
 * modifiers trigger the palette on each platform, that the latest registration offering an action
 * receives it, and that an open overlay takes Escape and blocks shortcuts.
 */
package de.jalletix.app

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import de.jalletix.app.shortcuts.ShortcutHandlersHolder
import de.jalletix.app.shortcuts.handleGlobalShortcut
import de.jalletix.ui.components.RdOverlayStack
import java.awt.event.InputEvent
import java.awt.event.KeyEvent as AwtKeyEvent
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GlobalShortcutsTest {
    private val source = JPanel()
    private val holder = ShortcutHandlersHolder()
    private val overlays = RdOverlayStack()
    private var palette = 0

    @OptIn(InternalComposeUiApi::class)
    private fun press(key: Key, modifiers: Int = 0, mac: Boolean = true, id: Int = AwtKeyEvent.KEY_PRESSED): Boolean {
        val awt = AwtKeyEvent(source, id, 0L, modifiers, key.nativeKeyCode, AwtKeyEvent.CHAR_UNDEFINED)
        val type = if (id == AwtKeyEvent.KEY_PRESSED) KeyEventType.KeyDown else KeyEventType.KeyUp
        val event = KeyEvent(
            key, type, 0, awt.isControlDown, awt.isMetaDown, awt.isAltDown, awt.isShiftDown, awt,
        )
        // The trailing lambda opens the palette; here it only counts the calls.
        return handleGlobalShortcut(event, mac, holder, overlays) { palette++ }
    }

    @Test
    fun paletteAndScreenActionsUseThePlatformModifierAlone() {
        val meta = InputEvent.META_DOWN_MASK
        val ctrl = InputEvent.CTRL_DOWN_MASK
        assertTrue(press(Key.K, meta))
        // Off a Mac, Ctrl plays the platform-modifier role that Meta plays on a Mac.
        assertTrue(press(Key.K, ctrl, mac = false))
        assertEquals(2, palette)
        // Ctrl on a Mac, extra Shift, or the key release do nothing.
        assertFalse(press(Key.K, ctrl))
        assertFalse(press(Key.K, meta or InputEvent.SHIFT_DOWN_MASK))
        assertFalse(press(Key.K, meta, id = AwtKeyEvent.KEY_RELEASED))
        assertEquals(2, palette)
        // Without a screen handler ⌘N passes on; the latest registration that offers an action wins.
        assertFalse(press(Key.N, meta))
        val calls = mutableListOf<String>()
        holder.register(onNew = { calls += "A-new" }, onSave = { calls += "A-save" })
        val unregisterB = holder.register(onSave = { calls += "B-save" })
        // B offers no onNew, so ⌘N reaches A. ⌘S goes to B as the later registration, and to A
        // again once B unregisters. ⌘P has no handler and is not handled.
        assertTrue(press(Key.N, meta))
        assertTrue(press(Key.S, meta))
        unregisterB()
        assertTrue(press(Key.S, meta))
        assertFalse(press(Key.P, meta))
        assertEquals(listOf("A-new", "B-save", "A-save"), calls)
    }

    @Test
    fun anOpenOverlayTakesEscapeAndBlocksShortcuts() {
        assertFalse(press(Key.Escape))
        var closed = 0
        lateinit var unregister: () -> Unit
        // The close callback unregisters its own entry, so a second Escape finds the stack empty.
        // lateinit lets the lambda refer to the function that push returns.
        unregister = overlays.push { closed++; unregister() }
        // While the overlay is open, ⌘K is refused and the palette count stays at 0.
        assertFalse(press(Key.K, InputEvent.META_DOWN_MASK))
        assertEquals(0, palette)
        assertTrue(press(Key.Escape))
        assertEquals(1, closed)
        assertFalse(press(Key.Escape))
        assertTrue(press(Key.K, InputEvent.META_DOWN_MASK))
    }
}
