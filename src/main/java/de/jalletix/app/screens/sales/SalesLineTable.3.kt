package de.jalletix.app.screens.sales

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

// Quantity cell: renders either a read-only right-aligned value or an editable field with focus tracking.
@Composable
private fun QuantityInput(value: String, onValueChange: (String) -> Unit, onCommit: () -> Unit, editable: Boolean, keyModifier: Modifier, modifier: Modifier) {
    val colors = RdTheme.colors
    if (!editable) {
        // Same 30 dp height and 8 dp horizontal padding as the editable path, so toggling editable
        // does not shift the row layout.
        Box(modifier.height(30.dp).padding(horizontal = 8.dp), contentAlignment = Alignment.CenterEnd) {
            BasicText(value, style = RdTheme.typography.body.copy(color = colors.ink, textAlign = TextAlign.End).tabularNums(), maxLines = 1)
        }
        return
    }

    // Drives only the border colour.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // requestFocus throws if this requester is not attached to a composed node, which is why the
    // tap handler wraps it in runCatching.
    val cellFocus = remember { FocusRequester() }
    // The tap handler sits on the outer box, so taps on the padding around the text field also
    // focus it.
    val inputModifier = modifier
        .height(30.dp)
        .background(colors.surface, shape)
        .border(BorderStroke(1.dp, if (focused) colors.accent else colors.borderControl), shape)
        .pointerHoverIcon(PointerIcon.Text)
        .pointerInput(Unit) {
            // Tapping anywhere in the cell moves focus into the text field
            detectTapGestures { runCatching { cellFocus.requestFocus() } }
        }
    // Padding comes after background and border, so the inset lies inside the drawn border.
    Box(inputModifier.padding(horizontal = 8.dp), contentAlignment = Alignment.CenterEnd) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(cellFocus).then(keyModifier).onFocusChanged { state ->
                focused = state.isFocused
                // Every focus loss commits, so leaving the cell by keyboard or by clicking
                // elsewhere both run onCommit.
                if (!state.isFocused) onCommit()
            },
            readOnly = !editable,
            textStyle = RdTheme.typography.body.copy(color = colors.ink, textAlign = TextAlign.End).tabularNums(),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
        )
    }
}
