package de.jalletix.app.screens.settings

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.jalletix.domain.letterpaper.LetterpaperSettings
import de.jalletix.ui.i18n.tr
import kotlin.math.roundToInt

// ── A4-Modell: Maß, Preview, Drag ──────────────────────────────────────

@Composable
private fun LetterpaperPreviewPage(
    title: String, image: ImageBitmap, id: String?,
    s: LetterpaperSettings, windowTouched: Boolean, vm: LetterpaperCardViewModel,
) {
    val firstPageImage = when (id) {
        // Fenstermodell: das Briefpapier leert den Platz — die Vorschau muss
        // ihn genauso zeigen. Der Vollrand zeigt das gerenderte Blatt unverändert.
        "tail" -> {
            // The tail model shows the raw sheet until a window has been touched or saved.
            val needsCover = windowTouched || s.clearRectMm != null
            if (!needsCover) image else vm.coveredPreviewOf(image)
        }
        else -> image
    }
    // Tail zeigt das Briefpapier nur mit echtem, nutzergesetztem Fenster.
    val canCover = id != "tail" || windowTouched || s.clearRectMm != null
    LetterpaperCard(title, firstPageImage) {
        if (id == null) Text(tr("Fetten PDF-Text nicht erkannt - zu gescannt, um den Platz zu erkennen."),
            style = MaterialTheme.typography.bodySmall)
        else if (canCover) {
            // Im Bearbeitungsmodus wird der Platzierungs-Editor hier über
            // dem Trägerpapier-Foto gezeigt; außerhalb des Modus bleibt es
            // die stille Auswirkung.
            LetterpaperCoverCard(id, s.clearRectMm, vm, showEditor = s.editing)
        }
    }
}

// ── Ziehbare Lineale ───────────────────────────────────────────────────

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
    // Dicke des Greifstreifens
    val hit = 24.dp
    // The rounded value only feeds the a11y state. For example, 19.6 mm is read as "20 mm".
    val mm = valueMm.roundToInt()
    val currentValueMm by rememberUpdatedState(valueMm)
    val touch = Modifier
        .then(if (horizontal) Modifier.fillMaxWidth().height(hit) else Modifier.width(hit).fillMaxHeight())
        // Ein Wispern erklärt, was hier gezogen wird — nur sichtbar, wo die Linie
        // geführt wird.
        .letterpaperTooltip(if (draggable) tr(label) else null)
        // Streifen mittig auf die Linie legen
        .offset {
            // This centres the strip on the line. For example, 20 mm × 3 px/mm = 60 px, and a 48
            // px strip shifts back 24 px to 36.
            val px = (valueMm * pxPerMm).roundToInt() - hit.roundToPx() / 2
            if (horizontal) IntOffset(0, px) else IntOffset(px, 0)
        }
        // Für A11y: was die Linie ist und wo sie steht.
        .semantics {
            contentDescription = tr("$label, Linie in der Vorschau")
            stateDescription = "$mm mm"
        }
    // A non-draggable line keeps its placement and semantics but gets no pointer input and no
    // label.
    Box(
        modifier = if (!draggable) touch else touch
            // Das Gummiband begrenzt den Zug — ein angehaltener Finger zieht
            // nicht weiter, die Linie erreicht den Rand nicht.
            .pointerInput(horizontal) {
                // The strip is the measured thickness of the grab strip in px, so it stays the
                // same for every drag.
                val strip = if (horizontal) size.height.toFloat() else size.width.toFloat()
                // offsetMm is set once per pointerInput block and only gets the along-axis pull.
                // It carries across gestures until the horizontal key changes.
                var offsetMm = 0f
                // Both drag end and drag cancel call onDone, so a caller finishes its edit even
                // when the gesture is interrupted.
                detectDragGestures(onDragEnd = onDone, onDragCancel = onDone) { change, amount ->
                    change.consume()
                    val along = if (horizontal) amount.y else amount.x
                    val perp = if (horizontal) amount.x else amount.y
                    val pull = rubberPull(along, strip, offsetMm)
                    val crossPull = rubberPull(perp, strip, offsetMm)
                    offsetMm += pull
                    onChange(currentValueMm + pull / pxPerMm)
                }
            }
            .then(
                if (horizontal) Modifier.fillMaxWidth().height(hit)
                else Modifier.width(hit).fillMaxHeight()
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (draggable)
            Text(label, color = Nexus.mint, style = MaterialTheme.typography.labelSmall)
    }
}
