/*
 * Drives a real RdActionBar in an offscreen ImageComposeScene, clicks its overflow button and then
 * the menu entry, and records the stack of the thread that runs the action. A resumed coroutine
 * shows BaseContinuationImpl.resumeWith on that stack, so its absence shows that the action ran
 * directly from the click handling.
 */
package de.jalletix.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdAction
import de.jalletix.ui.components.RdActionBar
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdTheme
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ActionBarTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `an overflow action runs from the click, not inside a coroutine`() {
        // In the window such a coroutine runs on Compose's dispatcher, and a modal file dialog
        // opened there breaks the dispatcher's flush.
        var stack = ""
        // The action stores the current stack trace as text; an empty string afterwards means it
        // never ran.
        val export = RdAction("XRechnung exportieren", { stack = Thread.currentThread().stackTrace.joinToString() })
        val scene = ImageComposeScene(400, 300, Density(1f)) {
            // The 40 dp box is too narrow for the button itself, so the action lands in the
            // overflow menu; at density 1, dp equal pixels, which keeps the click coordinates
            // simple.
            RdTheme(platform = RdPlatform.Mac) { Box(Modifier.width(40.dp)) { RdActionBar(listOf(export)) } }
        }
        var time = 0L
        fun click(x: Float, y: Float) {
            scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
            scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
            // Renders three frames 300 ms apart, with times in nanoseconds, so the menu can open
            // and settle before the next click.
            repeat(3) { scene.render(time); time += 300_000_000 }
        }
        // Two frames first, to compose and lay out the bar before any input.
        repeat(2) { scene.render(time); time += 300_000_000 }
        click(24f, 16f) // the "…" button
        click(60f, 60f) // the first menu entry
        scene.close()
        assertTrue(stack.isNotEmpty(), "the action ran")
        assertFalse("BaseContinuationImpl.resumeWith" in stack, stack)
    }
}
