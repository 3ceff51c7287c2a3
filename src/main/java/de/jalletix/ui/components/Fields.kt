package de.jalletix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdShapes

// Bordered input field frame with optional leading and trailing slots and focus handling.
@Composable
private fun RdFieldChrome(
    modifier: Modifier = Modifier,
    height: Dp = 34.dp,
    enabled: Boolean = true,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    alignTop: Boolean = false,
    error: Boolean = false,
    content: @Composable (contentModifier: Modifier) -> Unit,
) {
    val c = LocalRdColors.current
    val shape = LocalRdShapes.current.control
    // Fokus sichtbar machen; der Klick auf den Chrome fokussiert das innere Feld.
    val focused = remember { mutableStateOf(false) }
    // Remembered so the requester attached to content stays the same one that tap handling calls
    // across recompositions.
    val focusRequester = remember { FocusRequester() }
    // The focus ring is added after the base border, so its 2 dp stroke draws over it.
    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.55f)
            .then(
                if (enabled) {
                    Modifier
                        .pointerHoverIcon(PointerIcon.Text)
                        .pointerInput(Unit) {
                            // requestFocus throws if the requester is not attached to a focusable
                            // node, for example when content ignores contentModifier. runCatching
                            // makes such a tap do nothing.
                            detectTapGestures(onTap = { runCatching { focusRequester.requestFocus() } })
                        }
                } else {
                    // When disabled, there is no text cursor and no tap handling, so taps never
                    // move focus into the field.
                    Modifier
                },
            )
            .height(height).background(if (enabled) c.surface else c.subtle, shape)
            .border(
                BorderStroke(
                    if (error) 1.5.dp else 1.dp,
                    if (error) c.toneRedFg else c.borderControl,
                ),
                shape,
            )
            .onFocusChanged { focused.value = it.isFocused }
            .then(
                if (focused.value) Modifier.border(BorderStroke(2.dp, c.accent), shape)
                else Modifier,
            )
            .padding(start = 10.dp, top = if (alignTop) 8.dp else 0.dp, end = 10.dp),
        verticalAlignment = if (alignTop) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (leading != null) leading()
        // content must apply contentModifier, or tapping the frame cannot focus the inner field.
        // weight(1f) gives it the width left over between the leading and trailing slots.
        Box(Modifier.weight(1f)) { content(Modifier.focusRequester(focusRequester)) }
        if (trailing != null) trailing()
    }
}
