package de.jalletix.app.screens.settings

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.roundToInt

/**
 * Verfolgt einen Ziehvorgang an einer Positionslinie und ruft bei jeder
 * Bewegung [change] mit dem neuen Zielwert (in PDF-Pixeln auf 1 gerundet) auf.
 *
 * Die Strecke wird mit der Bildschirm-Entfernung ([scale] = Bildpunkte pro
 * PDF-Pixel) in PDF-Pixel umgerechnet, ausgehend von der Linie, die [value] zum
 * Zeitpunkt der Berührung zeigt — so folgt die Linie dem Finger 1:1. [change],
 * [done] und [scale] werden über [State] gelesen; der Drag liest sie zur Laufzeit.
 */
internal suspend fun AwaitPointerEventScope.awaitDragLineGesture(
    value: State<Float>,
    horizontal: Boolean,
    change: State<(Float) -> Unit>,
    scale: State<Float>,
    done: State<() -> Unit>,
) {
    // Starts even if another handler already consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Read once at touch; each move recomputes from it, so rounding never accumulates.
    val start = value.value
    var travelled = 0f
    drag(down.id) { pointerChange ->
        val delta = pointerChange.positionChange()
        // Eine waagrechte Linie wird senkrecht verschoben, eine senkrechte waagrecht.
        travelled += if (horizontal) delta.y else delta.x
        // Keeps enclosing handlers from also acting on this move.
        pointerChange.consume()
        // E.g. start 100, 30 screen pixels, scale 2 gives 115.
        change.value((start + travelled / scale.value).roundToInt().toFloat())
    }
    // Runs after lift or cancellation alike.
    done.value()
}
