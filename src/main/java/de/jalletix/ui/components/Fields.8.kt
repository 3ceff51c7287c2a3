/*
 * Renders a single-line date text field inside a rounded box with a calendar icon, plus an
 * optional caption underneath. The caller owns the text through value and onValueChange. Three
 * remembered flags track the picker toggle, whether the field has ever been focused, and whether
 * it has been blurred after holding text. On blur, the trimmed text goes through
 * GermanDate.normalize and is reported back only when it changed. When error is set, the border
 * switches to error styling at once, but the caption shows the format hint only after that first
 * qualifying blur.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanDate
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.tabularNums

/**
 * Date input: text with inline german mask TT.MM.JJJJ + picker icon.
 * Without [onPickerClick] the icon toggles the field's own picker open or closed.
 * Typed input is normalized (GermanDate) on blur.
 */
@Composable
fun RdDateField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onPickerClick: (() -> Unit)? = null,
    label: String = "Datum",
    helper: String? = null,
    error: Boolean = false,
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // Error text only after first blur.
    var touched by remember { mutableStateOf(false) }
    // Only the icon's own toggle flips this, so it stays false whenever onPickerClick is supplied;
    // it only drives the accent border and icon tint.
    var pickerOpen by remember { mutableStateOf(false) }
    // onFocusChanged can report an unfocused state before the user has ever focused the field, so
    // this flag keeps that report from counting as a blur.
    var focusedOnce by remember { mutableStateOf(false) }

    val pickerIcon: @Composable () -> Unit = {
        if (enabled) {
            Box(
                Modifier.rdClickable(
                    onClick = onPickerClick ?: { pickerOpen = !pickerOpen },
                    onClickLabel = "$label auswählen",
                    shape = RoundedCornerShape(4.dp),
                ),
            ) {
                Icon("calendar_today", size = 16.dp, tint = if (pickerOpen) colors.accent else colors.muted)
            }
        } else {
            // When the field is disabled, the icon is drawn without a click target and always in
            // the muted tint.
            Icon("calendar_today", size = 16.dp, tint = colors.muted)
        }
    }

    val input: @Composable (Modifier) -> Unit = { field ->
        Box(Modifier.fillMaxWidth()) {
            // Placeholder mask while the field is empty.
            if (value.isEmpty()) {
                // Drawn first in the same Box, so the mask sits beneath the text field and
                // disappears as soon as value is non-empty.
                BasicText(
                    "TT.MM.JJJJ",
                    style = typography.body.copy(color = colors.textFaint),
                    maxLines = 1,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = field.fillMaxWidth()
                    .semantics { contentDescription = label }
                    .onFocusChanged { state ->
                        if (state.isFocused) focusedOnce = true
                        // This fires only on a blur that follows a real focus, and only if the
                        // field holds text or was already touched. For example, focusing an empty
                        // field and leaving it does nothing, so no error caption appears. Typing
                        // "1.2.2024" and leaving marks the field touched and normalizes it.
                        if (!state.isFocused && focusedOnce && (touched || value.isNotEmpty())) {
                            touched = true
                            val normalized = GermanDate.normalize(value.trim())
                            // Skipping equal results avoids reporting an unchanged value to the
                            // caller on every blur.
                            if (normalized != value) onValueChange(normalized)
                        }
                    },
                enabled = enabled,
                textStyle = tabularNums(typography.body.copy(color = colors.ink)),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
            )
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Error takes precedence over the open picker for border colour, and either one widens the
        // border to the ring width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(RD_FIELD_HEIGHT)
                .background(colors.neutral100, SHAPE)
                .border(
                    if (error || pickerOpen) RD_RING_WIDTH else RD_HAIRLINE,
                    when {
                        error -> colors.negative
                        pickerOpen -> colors.accent
                        else -> colors.neutral200
                    },
                    SHAPE,
                )
                .padding(horizontal = RD_CELL_PAD_X),
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the input all remaining width, which keeps the icon pinned at
                // the trailing edge.
                Box(Modifier.weight(1f)) {
                    input(Modifier)
                }
                pickerIcon()
            }
        }
        (if (error && touched) label + ": Format TT.MM.JJJJ" else helper)?.let { t ->
            RdText(
                t,
                color = if (error && touched) colors.negative else colors.textMuted,
                style = typography.caption,
                modifier = Modifier.padding(top = RD_SP1),
            )
        }
    }
}
