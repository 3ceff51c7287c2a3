/*
 * Converts pointer positions over a combo chart into the index of the hovered slot, writing it to
 * hover until the coroutine is cancelled.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Dp

internal suspend fun AwaitPointerEventScope.trackComboHover(
    leftPad: Dp,
    n: Int,
    hover: MutableState<Int?>,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Events without pointer changes are skipped.
        val x = event.changes.firstOrNull()?.position?.x ?: continue
        val plotLeft = leftPad.toPx()
        hover.value =
            if (event.type == PointerEventType.Exit || x < plotLeft) null
            else {
                // The plot width is split evenly into n slots, so width 500, pad 100 and n 5 give
                // 80 px slots, and x 260 gives index 2.
                val slot = (size.width - plotLeft) / n
                ((x - plotLeft) / slot).toInt().coerceIn(0, n - 1)
            }
    }
}
