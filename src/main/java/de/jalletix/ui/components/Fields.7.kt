package de.jalletix.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.tabularNums

private fun rdFieldChromeFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun setRdFieldChromeFocused(
    focused: MutableState<Boolean>,
    value: Boolean,
) {
    focused.value = value
}

private fun rdDateFieldTouched(touched: MutableState<Boolean>): Boolean = touched.value

private fun setRdDateFieldTouched(
    touched: MutableState<Boolean>,
    value: Boolean,
) {
    touched.value = value
}

private fun rdDatePickerOpen(pickerOpen: MutableState<Boolean>): Boolean = pickerOpen.value

private fun setRdDatePickerOpen(
    pickerOpen: MutableState<Boolean>,
    value: Boolean,
) {
    pickerOpen.value = value
}

private fun rdDropdownExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setRdDropdownExpanded(
    expanded: MutableState<Boolean>,
    value: Boolean,
) {
    expanded.value = value
}

/** Mirrors the focus of the field chrome into [focused]. */
private fun rdFieldFocusChanged(
    focused: MutableState<Boolean>,
    focusState: FocusState,
) {
    // hasFocus is also true while a child of the chrome holds focus.
    setRdFieldChromeFocused(focused, focusState.hasFocus)
}

/**
 * The content of [RdTextField]: the placeholder while the value is empty,
 * layered under the text field itself.
 */
@Composable
private fun rdTextFieldContent(
    value: String,
    placeholder: String?,
    typography: RdTypography,
    colors: RdColors,
    singleLine: Boolean,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    visualTransformation: VisualTransformation,
    field: Modifier,
) {
    // The field fills the width, so Box alignment does not move its text; TextAlign.End in the
    // text style is what right-aligns the number.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is drawn before the text field so it sits underneath it, and it
        // disappears once value holds any character, even a space.
        if (value.isEmpty() && placeholder != null) {
            // One line with ellipsis, so a long placeholder is cut rather than wrapped, even in a
            // multi-line field.
            BasicText(
                text = placeholder,
                style = typography.body.copy(color = colors.textFaint),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The field keeps no text of its own; the caller must pass each new string from
        // onValueChange back in as value, or the edit is dropped.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier =
                if (singleLine) {
                    field.fillMaxWidth()
                } else {
                    // Only the multi-line field takes the full height its parent gives it.
                    field
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .rdTabMovesFocus()
                },
            enabled = enabled,
            singleLine = singleLine,
            textStyle = typography.body.copy(color = colors.ink),
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

/** The adornment text of [RdNumberField]. */
@Composable
private fun rdNumberFieldAdornment(
    s: String,
    typography: RdTypography,
    colors: RdColors,
) {
    BasicText(
        text = s,
        style = typography.small.copy(color = colors.muted),
    )
}

/** The content of [RdNumberField]: a right-aligned, single-line decimal input. */
@Composable
private fun rdNumberFieldContent(
    typography: RdTypography,
    colors: RdColors,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    field: Modifier,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = field.fillMaxWidth(),
            enabled = enabled,
            singleLine = true,
            textStyle = tabularNums(typography.body.copy(color = colors.ink, textAlign = TextAlign.End)),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            cursorBrush = SolidColor(colors.accent),
        )
    }
}
