/*
 * Lays out two panes in a row with a 5 dp drag handle between them. Dragging the handle changes
 * the left pane's width, which is held in remembered state and never drops below the minimum. The
 * right pane takes the rest of the width.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.LocalRdColors
import java.awt.Cursor

/**
 * Zwei Bereiche nebeneinander: [primary] links mit verschiebbarer Breite (ab [minMainWidth],
 * anfangs [initialMainWidth]), [secondary] füllt den Rest. Beide erhalten ihren Modifier.
 */
@Composable
fun RdSplitPane(
    minMainWidth: Dp,
    initialMainWidth: Dp,
    primary: @Composable (Modifier) -> Unit,
    secondary: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remember has no key, so later changes to initialMainWidth or minMainWidth do not reset
    // the width. The start value is clamped: initial 200.dp with min 240.dp starts at 240.dp.
    var mainWidth by remember { mutableStateOf(initialMainWidth.coerceAtLeast(minMainWidth)) }
    val density = LocalDensity.current
    Row(modifier.fillMaxSize()) {
        primary(Modifier.width(mainWidth).fillMaxHeight())
        Box(
            Modifier
                .width(5.dp)
                .fillMaxHeight()
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                .pointerInput(Unit) {
                    detectHorizontalDragGestures { change, dx ->
                        change.consume()
                        // dx is in pixels and is converted to dp. At density 2, a 10 px drag
                        // widens the pane by 5 dp.
                        mainWidth = (mainWidth + with(density) { dx.toDp() }).coerceAtLeast(minMainWidth)
                    }
                },
        ) { Box(Modifier.width(1.dp).fillMaxHeight().background(LocalRdColors.current.borderDivider)) }
        // Weight 1 lets the secondary pane fill what remains after the primary pane and the
        // handle.
        secondary(Modifier.weight(1f).fillMaxHeight())
    }
}
