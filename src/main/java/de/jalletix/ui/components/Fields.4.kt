package de.jalletix.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.localRdColors
import de.jalletix.ui.theme.localRdTypography

// Search input with a leading search icon and an optional keyboard-shortcut hint.
@Composable
fun RdSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    kbdHint: String? = null,
    focusRequester: FocusRequester? = null,
) {
    // Colors and typography come from the theme's composition locals, so the field follows
    // whichever theme surrounds it.
    val colors = localRdColors.current
    val typography = localRdTypography.current
    // The chrome passes in the modifier m for the text field, and a focus requester is chained
    // onto m only when one is given. A null kbdHint leaves the trailing slot empty.
    RdFieldChrome(
        modifier = modifier,
        height = 32.dp,
        leading = {
            Icon(Icons.Search, size = 14.dp, tint = colors.fg3)
        },
        trailing = kbdHint?.let { hint -> { Kbd(hint) } },
    ) { m ->
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = typography.body.copy(color = colors.fg1),
            cursorBrush = SolidColor(colors.accent),
            modifier = focusRequester?.let { m.focusRequester(it) } ?: m,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (placeholder.isNotEmpty()) {
                        BasicText(text = placeholder, style = typography.body.copy(color = colors.fg3))
                    }
                    // BasicTextField requires the decoration box to call inner exactly once,
                    // because it draws the editable text and cursor.
                    inner()
                }
            },
        )
    }
}
