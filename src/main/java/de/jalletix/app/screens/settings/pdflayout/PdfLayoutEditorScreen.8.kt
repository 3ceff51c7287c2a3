package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.theme.RdColors
import java.util.Locale
import kotlin.math.roundToInt

@Composable
private fun MmInput(
    tag: String,
    valueMm: Float?,
    enabled: Boolean,
    onCommit: (Float) -> Unit,
) {
    // Anzeige mit hoechstens einer Nachkommastelle. Tippen aendert das Modell nicht;
    // uebernommen wird bei Fokusverlust und bei ENTER.
    var tick by remember { mutableIntStateOf(0) }
    val shown = valueMm?.let(::fmt) ?: ""
    // Keyed on the shown value and tick, so the field text resets whenever the model value changes
    // or a commit happens, dropping any unparsed typing.
    val t = remember(shown, tick) { mutableStateOf(shown) }
    fun commit() {
        // A comma is accepted as the decimal separator. onCommit runs only if the value differs
        // from the shown one on the 0.1 mm grid: with "12" shown, typing "12,04" does nothing.
        t.value.replace(',', '.').toFloatOrNull()?.let { if (fmt(it) != shown) onCommit(it) }
        // Runs even without a commit, so invalid or unchanged text reverts to the shown value.
        tick++ // Feld resetten (neuer remember-Key)
    }
    RdTextField(
        value = t.value,
        onValueChange = { t.value = it },
        modifier = Modifier
            .width(88.dp)
            .testTag(tag)
            .onFocusChanged { if (!it.isFocused) commit() }
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown &&
                    (ev.key == Key.Enter || ev.key == Key.NumPadEnter)
                ) { commit(); true } else false
            },
        enabled = enabled,
    )
}

private fun fmt(v: Float): String {
    // 0,1-mm Raster; ganze Werte ohne Nachkommastelle
    val r = (v * 10f).roundToInt() / 10f
    return if (r == r.roundToInt().toFloat()) r.roundToInt().toString()
    else String.format(Locale.ROOT, "%.1f", r)
}

private fun pdfLayoutEditorStateOf(stateDelegate: State<PdfLayoutEditorState>): PdfLayoutEditorState = stateDelegate.value

private fun pendingLeaveOf(pendingLeave: MutableState<(() -> Unit)?>): (() -> Unit)? = pendingLeave.value

private fun setPendingLeave(pendingLeave: MutableState<(() -> Unit)?>, function: (() -> Unit)?) {
    pendingLeave.value = function
}

private fun isDirty(dirty: State<Boolean>): Boolean = dirty.value

internal fun blockOverlayPpm(ppmDelegate: State<Float>): Float = ppmDelegate.value

internal fun blockOverlayOnFocus(onFocusDelegate: State<() -> Unit>): () -> Unit = onFocusDelegate.value

private fun mmInputVersion(version: MutableIntState): Int = version.intValue

private fun setMmInputVersion(version: MutableIntState, i: Int) {
    version.intValue = i
}

private fun mmInputText(text: MutableState<String>): String = text.value

private fun setMmInputText(text: MutableState<String>, s: String) {
    text.value = s
}

private fun commitMmInput(text: MutableState<String>, shown: String, onCommit: (Float) -> Unit, version: MutableIntState) {
    mmInputText(text).replace(',', '.').toFloatOrNull()?.let { if (fmt(it) != shown) onCommit(it) }
    setMmInputVersion(version, mmInputVersion(version) + 1)
}

/**
 * True blocks navigation while dirty and keeps proceed for later; false lets it go ahead.
 */
private fun guardLeave(dirty: State<Boolean>, pendingLeave: MutableState<(() -> Unit)?>, proceed: () -> Unit): Boolean =
    if (isDirty(dirty)) {
        setPendingLeave(pendingLeave, proceed); true
    } else false

private fun leaveGuardEffect(
    navigator: de.jalletix.app.navigation.Navigator,
    dirty: State<Boolean>,
    pendingLeave: MutableState<(() -> Unit)?>,
    scope: androidx.compose.runtime.DisposableEffectScope,
): androidx.compose.runtime.DisposableEffectResult {
    val guard: (() -> Unit) -> Boolean = { proceed -> guardLeave(dirty, pendingLeave, proceed) }
    navigator.setLeaveGuard(guard)
    // Clears only this guard instance on dispose.
    return scope.onDispose { navigator.clearLeaveGuard(guard) }
}

private fun pageLabel(it: Int): String = if (it == 1) "Seite 1" else "Folgeseiten"

private fun leaveWithoutSaving(proceed: () -> Unit, pendingLeave: MutableState<(() -> Unit)?>) {
    // Cleared before proceed so the pending leave never runs twice.
    setPendingLeave(pendingLeave, null)
    proceed()
}

private fun drawPageBorder(ppm: Float, colors: RdColors, canvas: DrawScope) {
    // Inset on every side; e.g. ppm 2 gives 10, and width 400 becomes 380.
    val m = ppm * 5f
    canvas.drawRect(
        color = colors.borderDashed,
        topLeft = Offset(m, m),
        size = Size(canvas.size.width - m * 2, canvas.size.height - m * 2),
        style = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 6f))),
    )
}
