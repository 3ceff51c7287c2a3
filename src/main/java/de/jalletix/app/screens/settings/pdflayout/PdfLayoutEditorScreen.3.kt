package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.jalletix.pdf.PdfBlockRect
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import kotlin.math.roundToInt

@Composable
private fun IconAction(
    icon: String,
    label: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val colors = RdTheme.colors
    // The same 7 dp corner is used for background, border and click shape so they line up.
    Box(
        modifier = Modifier
            .testTag(tag)
            .size(32.dp)
            .background(colors.surface, RoundedCornerShape(7.dp))
            .border(BorderStroke(1.dp, colors.borderControl), RoundedCornerShape(7.dp))
            .rdClickable(
                enabled = enabled,
                ariaLabel = tr(label),
                shape = RoundedCornerShape(7.dp),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            icon = icon,
            size = 18.dp,
            color = if (enabled) colors.ink else colors.faint
        )
    }
}
@Composable
private fun PageCanvas(
    state: PdfLayoutEditorState,
    vm: PdfLayoutEditorViewModel
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Remembered so focus requests keep targeting the same requester across recompositions.
    val focus = remember { FocusRequester() }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // The constraints scope is passed on so the canvas can size itself to the available space.
        pageCanvasLambda1(colors, focus, vm, state, typography, this@BoxWithConstraints)
    }
}
/** Handles arrow-key nudging, undo/redo and Escape on the canvas; returns whether the key was consumed. */
private fun canvasKey(
    event: KeyEvent,
    vm: PdfLayoutEditorViewModel
): Boolean {
    // Only key-down acts, so one press does not fire twice; key-up events are passed on.
    if (event.type != KeyEventType.KeyDown) return false
    val fine = event.isShiftPressed
    // Shift makes each arrow press move five units instead of one.
    val step = if (fine) 5f else 1f
    // Meta or Ctrl both count, so Cmd and Ctrl chords behave the same.
    val ctrl = event.isMetaPressed || event.isCtrlPressed
    return when {
        // Ctrl+Shift+Z redoes and plain Ctrl+Z undoes; Ctrl+Y is a second redo chord.
        ctrl && event.key == Key.Z -> { if (event.isShiftPressed) vm.redo() else vm.undo(); true }
        ctrl && event.key == Key.Y -> { vm.redo(); true }
        // Any other Ctrl or Cmd chord is left unconsumed, so modified arrows never nudge and other
        // shortcuts reach outer handlers.
        ctrl -> false
        event.key == Key.DirectionLeft -> { vm.nudge(-step, 0f); true }
        event.key == Key.DirectionRight -> { vm.nudge(step, 0f); true }
        event.key == Key.DirectionUp -> { vm.nudge(0f, -step); true }
        event.key == Key.DirectionDown -> { vm.nudge(0f, step); true }
        event.key == Key.Escape -> { vm.select(null); true }
        else -> false
    }
}
@Composable
private fun GhostRect(rect: PdfBlockRect, ppm: Float) {
    val colors = RdTheme.colors
    // ppm is pixels per millimetre, so sizes are converted from pixels to dp
    Box(
        modifier = Modifier
            .offset {
                // offset takes whole pixels, so millimetres are scaled by ppm and rounded; for
                // example, xMm 20 at ppm 4 gives 80 px.
                IntOffset(
                    x = (rect.xMm * ppm).roundToInt(),
                    y = (rect.yMm * ppm).roundToInt()
                )
            }
            .size(
                width = with(LocalDensity.current) { (rect.widthMm * ppm).toDp() },
                height = with(LocalDensity.current) { (rect.heightMm * ppm).toDp() }
            )
            .background(colors.accent.copy(alpha = 0.18f))
            .border(BorderStroke(1.5.dp, colors.accent))
            .testTag("layout-ghost")
    )
}
