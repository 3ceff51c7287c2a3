package de.jalletix.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.localRdColors
import de.jalletix.ui.theme.localRdTypography

/** Texteingabefeld im gemeinsamen Feldgehäuse; mehrzeilig, wenn [singleLine] false ist. */
@Composable
fun RdTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    height: Dp = 34.dp,
) {
    val colors = localRdColors.current
    val typography = localRdTypography.current
    RdFieldChrome(
        modifier = modifier,
        height = height,
        enabled = enabled,
        trailing = !singleLine,
    ) { field ->
        BasicTextField(
            value = value, onValueChange = onValueChange,
            enabled = enabled, singleLine = singleLine, keyboardOptions = KeyboardOptions.Default,
            keyboardActions = KeyboardActions.Default,
            textStyle = typography.body.copy(color = if (enabled) colors.foreground else colors.foreground.copy(alpha = 0.5f)),
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(colors.foreground),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the value is empty, and it sits under the
                    // input in the same Box so the two overlap at the start edge.
                    if (placeholder != null && value.isEmpty()) BasicText(placeholder, style = typography.body.copy(color = colors.muted))
                    // The input is drawn after the placeholder so the text and cursor render on
                    // top of it.
                    inner()
                }
            },
            modifier = field
        )
    }
}

/** Rechtsbündiges Zahlenfeld mit optionalem Suffix (z. B. Einheit oder Währung). */
@Composable
fun RdNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    suffix: String? = null,
) {
    val colors = localRdColors.current
    val typography = localRdTypography.current
    // KeyboardType.Number only selects the soft keyboard; typed or pasted text is not filtered, so
    // onValueChange can still receive non-digits.
    RdFieldChrome(
        modifier = modifier,
        enabled = enabled,
        suffix = suffix?.let { s ->
            @Composable {
                // The start padding keeps the suffix 4 dp away from the right-aligned number.
                BasicText(s, style = typography.caption.copy(color = colors.muted), modifier = Modifier.padding(start = 4.dp))
            }
        },
    ) { field ->
        BasicTextField(
            value = value, onValueChange = onValueChange,
            enabled = enabled, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            keyboardActions = KeyboardActions.Default,
            textStyle = typography.mono.copy(
                color = if (enabled) colors.foreground else colors.foreground.copy(alpha = 0.5f),
                textAlign = TextAlign.End
            ),
            cursorBrush = SolidColor(colors.foreground),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterEnd) { inner() }
            },
            modifier = field
        )
    }
}

/** Betragsfeld: ein [RdNumberField] mit dem Währungssymbol als Suffix. */
@Composable
fun RdMoneyField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    currencySymbol: String? = "\u20ac",
) {
    // The arguments are positional and must follow RdNumberField's order (value, onValueChange,
    // modifier, enabled, suffix). A null currencySymbol gives a field with no suffix.
    RdNumberField(value, onValueChange, modifier, enabled, currencySymbol)
}
