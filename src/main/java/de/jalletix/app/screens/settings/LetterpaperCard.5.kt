package de.jalletix.app.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import kotlin.math.roundToInt

// Draws one measurement line, optionally draggable, with its label.
@Composable
private fun DragLine(
    tag: String,
    label: String,
    horizontal: Boolean,
    valueMm: Float,
    pxPerMm: Float,
    onChange: (Float) -> Unit,
    onDone: () -> Unit,
    draggable: Boolean = true,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // These states let the pointer coroutine, which restarts only when `horizontal` changes, read
    // the latest value, scale and callbacks without cancelling a drag in progress.
    val currentValue = rememberUpdatedState(valueMm)
    val currentPxPerMm = rememberUpdatedState(pxPerMm)
    val currentOnChange = rememberUpdatedState(onChange)
    val currentOnDone = rememberUpdatedState(onDone)
    val color = if (draggable) colors.accent else colors.accent.copy(alpha = 0.35f)
    val hit = 16.dp
    // Rounding applies only to the spoken and shown labels. The drag works on the unrounded value.
    val valueMmInt = valueMm.roundToInt()
    val positioned = Modifier.offset {
        // Centre the touch area on the line position.
        val offset = (valueMm * pxPerMm - hit.toPx() / 2).roundToInt()
        if (horizontal) {
            IntOffset(0, offset)
        } else {
            IntOffset(offset, 0)
        }
    }
    val sized = if (horizontal) {
        Modifier
            .fillMaxWidth()
            .height(hit)
    } else {
        Modifier
            .width(hit)
            .fillMaxHeight()
    }
    val draggableModifier = if (draggable) Modifier
        .pointerInput(horizontal) {
            awaitEachGesture {
                // The Final pass with `requireUnconsumed = false` still starts a drag when another
                // handler has already consumed the down.
                val down = awaitFirstDown(false, PointerEventPass.Final)
                // Deltas add up locally from the value at touch-down, so fast moves still
                // accumulate before the parent recomposes with the new value.
                var last = currentValue.value
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // If the tracked pointer is missing from the event, the drag ends, and
                    // `onDone` still runs.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (change.pressed) {
                        val delta = if (horizontal) change.positionChange().y else change.positionChange().x
                        // Pixel delta is converted to millimetres. With pxPerMm 4, a 10 px move
                        // adds 2.5 mm. `pxPerMm` must be non-zero.
                        val nextMm = last + delta / currentPxPerMm.value
                        if (nextMm != last) {
                            last = nextMm
                            currentOnChange.value(nextMm)
                        }
                        change.consume()
                    } else {
                        change.consume()
                        break
                    }
                }
                // Runs once per gesture, after release or loss of the pointer.
                currentOnDone.value()
            }
        } else Modifier
    Box(
        modifier = positioned
            .then(sized)
            .then(draggableModifier)
            .testTag(tag)
            .semantics {
                contentDescription = "$label $valueMmInt Millimeter"
            },
    ) {
        if (horizontal) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(if (draggable) 2.dp else 1.dp)
                    .background(color),
            )
            if (draggable) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .background(colors.accent, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                ) {
                    BasicText(
                        "$label $valueMmInt mm",
                        style = typography.caption.copy(color = Color.White),
                        softWrap = false,
                    )
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(if (draggable) 2.dp else 1.dp)
                    .fillMaxHeight()
                    .background(color),
            )
        }
    }
}
