/*
 * Shows a preview of a letter page and lets the user edit the content-area margins in millimetres.
 * A canvas draws the dashed address window, scaled by pxPerMm, and five number fields sit below
 * it. Each field keeps its own text buffer and reports a whole-number value only when the user
 * presses Done or leaves the field. The page then copies the area with that one margin changed and
 * passes it to the view model's setArea with false.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.jalletix.pdf.PdfContentArea
import kotlin.math.roundToInt

/** Zahlenfeld in Millimetern; der Wert wird erst beim Bestätigen oder Verlassen übernommen. */
@Composable
private fun MmField(
    label: String,
    tag: String,
    value: Float,
    onCommit: (Float) -> Unit,
) {
    // Eigener Textpuffer, damit Teileingaben nicht sofort als Wert übernommen werden.
    var version by remember { mutableIntStateOf(0) }
    // The buffer is keyed on value and version, so a new outside value or any commit resets the
    // text to the rounded value, e.g. 24.6 shows as "25".
    var text by remember(value, version) { mutableStateOf(value.roundToInt().toString()) }

    // Empty text commits nothing, but version still increments, so the buffer falls back to the
    // current value and the partial input is dropped.
    fun commit() {
        // Input holds at most three digits, so toIntOrNull fails only on empty text and committed
        // values lie between 0 and 999.
        text.toIntOrNull()?.let { onCommit(it.toFloat()) }
        version++
    }

    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it.filter(Char::isDigit).take(3)
        },
        singleLine = true,
        label = { Text(label) },
        suffix = { Text("mm") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { commit() }),
        modifier = Modifier.testTag(tag).width(120.dp).onFocusChanged { st ->
            // Beim Verlassen nur übernehmen, wenn der Text vom aktuellen Wert abweicht.
            if (!st.hasFocus && text != value.roundToInt().toString()) commit()
        },
    )
}

/** Vorschau der Briefseite mit Adressfenster und den Feldern für den Inhaltsbereich. */
@Composable
private fun LetterpaperPreviewPage(
    area: PdfContentArea,
    vm: LetterpaperCardViewModel,
    frame: Color,
    pxPerMm: Float,
) {
    // The fields are measured first, and the canvas, weighted 1, takes the height left over.
    Column {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .semantics { contentDescription = "Adressfenster nach DIN 5008" },
        ) {
            // Adressfenster: 20 mm von links, 45 mm von oben, 85 × 45 mm, gestrichelt.
            drawRect(
                color = frame,
                topLeft = Offset(20f * pxPerMm, 45f * pxPerMm),
                size = Size(85f * pxPerMm, 45f * pxPerMm),
                style = Stroke(width = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))),
            )
        }
        // Each callback copies the area captured at this composition and replaces only its own
        // margin.
        MmField("Links", "letterpaper_left", area.leftMm) {
            vm.setArea(area.copy(leftMm = it), false)
        }
        MmField("Oben", "letterpaper_top", area.topMm) {
            vm.setArea(area.copy(topMm = it), false)
        }
        MmField("Oben Folgeseiten", "letterpaper_follow_top", area.followTopMm) {
            vm.setArea(area.copy(followTopMm = it), false)
        }
        MmField("Unten", "letterpaper_bottom", area.bottomMm) {
            vm.setArea(area.copy(bottomMm = it), false)
        }
        // Eingabe als Abstand vom rechten Rand, gespeichert als Position ab links (A4 = 210 mm).
        MmField("Rechts", "letterpaper_right", 210f - area.rightMm) {
            // Example: entering 25 stores rightMm 185, and a stored rightMm of 190 is shown as 20.
            vm.setArea(area.copy(rightMm = 210f - it), false)
        }
    }
}
