package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.rdIsHovered
import de.jalletix.ui.components.rdTabMovesFocus
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Table cell text field that calls onCommit when it loses focus. With editable false it is
 * read-only but still takes focus; wrap makes it multi-line and keeps line breaks.
 */
@Composable
fun InlineField(
    value: String,
    onValueChange: (String) -> Unit,
    onCommit: () -> Unit,
    style: TextStyle,
    modifier: Modifier = Modifier,
    editable: Boolean = true,
    suffix: String? = null,
    placeholder: String? = null,
    keyModifier: Modifier = Modifier,
    wrap: Boolean = false,
) {
    val t = RdTheme.colors
    val interaction = rememberRdInteractionSource()
    val hovered = interaction.rdIsHovered()
    // Mirrors the text field's focus, set in onFocusChanged. It drives the ring and suppresses the
    // hover tint.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(5.dp)
    // Hover-Tint nur, wenn editierbar und nicht fokussiert.
    val tint = if (editable && hovered && !focused) t.subtle else Color.Transparent
    // Immer gerahmt — ohne Fokus transparent. Sonst verrückt jede Zelle beim
    // Überfahren um ein Pixel.
    val ring = if (focused) {
        BorderStroke(1.dp, t.accent)
    } else {
        BorderStroke(1.dp, Color.Transparent)
    }
    // Eigener Fokus-Halter fürs Zellfeld.
    val focusRequester = remember { FocusRequester() }

    Box(
        modifier
            .background(tint, shape)
            .border(ring, shape)
            .hoverable(interactionSource = interaction)
            .pointerHoverIcon(PointerIcon.Text)
            // Ein Klick irgendwo in der Zelle holt den Fokus ins Textfeld.
            .pointerInput(Unit) {
                // Any exception from requestFocus is swallowed, so a tap that cannot move focus is
                // just ignored.
                detectTapGestures(onTap = { runCatching { focusRequester.requestFocus() } })
            }
            .padding(horizontal = 4.dp, vertical = 1.dp),
        contentAlignment = if (style.textAlign == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The placeholder is stacked under the text field in the same Box and shows only while the
        // value is empty and no suffix is set.
        if (value.isEmpty() && placeholder != null && suffix == null) {
            BasicText(placeholder, style = style.copy(color = t.textFaint), maxLines = 1)
        }
        BasicTextField(
            value = value,
            onValueChange = {
                // Einzeilige Zellen übernehmen keine Zeilenumbrüche.
                onValueChange(if (wrap) it else it.replace("\n", ""))
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                // Im mehrzeiligen Feld soll Tab den Fokus weiterreichen.
                .then(if (wrap) Modifier.rdTabMovesFocus() else Modifier)
                .then(keyModifier)
                .onFocusChanged(
                    remember(onCommit) {
                        {
                            // Beim Verlassen des Felds wird der Wert übernommen.
                            val wasFocused = focused
                            // onFocusChanged also fires on first attach with isFocused false.
                            // Comparing with the previous state means only a real
                            // focused-to-unfocused change commits, and only once per blur.
                            focused = it.isFocused
                            if (wasFocused && !it.isFocused) onCommit()
                        }
                    },
                ),
            readOnly = !editable,
            textStyle = style,
            singleLine = !wrap,
            visualTransformation =
                if (suffix != null) SuffixTransformation(suffix) else VisualTransformation.None,
            cursorBrush = SolidColor(t.accent),
        )
    }
}
