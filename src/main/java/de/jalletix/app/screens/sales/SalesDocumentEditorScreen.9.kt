/*
 * A single-line text field for sales document metadata. It keeps a local draft of the incoming
 * value and calls onCommit when focus leaves with a changed, accepted draft. It can also offer a
 * calendar dialog that converts between German date text and UTC epoch millis. The draft and the
 * error flag are keyed on value, so a new value from the caller resets both.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * The validate check runs only on non-blank drafts. When it rejects a draft, errorText is shown
 * under the field and the draft stays uncommitted.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
private fun MetaInput(
    value: String,
    editable: Boolean,
    onCommit: (String) -> Unit,
    placeholder: String? = null,
    validate: ((String) -> Boolean)? = null,
    errorText: String = "Ungültiger Wert",
    datePicker: Boolean = false,
) {
    // Keyed on value, so when the caller supplies a new value the draft is replaced and any
    // unsaved typing is discarded.
    var text by remember(value) { mutableStateOf(value) }
    // Also keyed on value, so a fresh value clears an error left over from the previous draft.
    var invalid by remember(value) { mutableStateOf(false) }
    // Not keyed on value, so an open dialog stays open if the value changes underneath it.
    var pickerOpen by remember { mutableStateOf(false) }
    val c = RdTheme.colors
    // Paired with indication = null below, so tapping the calendar icon shows no press feedback.
    val dateInteraction = remember { MutableInteractionSource() }
    // The content is held as a lambda so it can be placed inside the focus-tracking Column further
    // down.
    val field: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            // When not editable the field is read-only but still focusable. Since the draft cannot
            // change, the focus handler finds text equal to value and never commits.
            BasicTextField(
                value = text,
                onValueChange = { text = it; invalid = false },
                readOnly = !editable,
                singleLine = true,
                cursorBrush = SolidColor(c.ink),
                textStyle = c.let { RdTheme.typography.mono.copy(color = it.ink, fontSize = 13.sp) },
                decorationBox = { inner ->
                    Box(Modifier.background(c.surfaceRaised, RoundedCornerShape(3.dp))
                        .border(1.dp, if (invalid) c.critical else c.line, RoundedCornerShape(3.dp))
                        .padding(horizontal = 8.dp, vertical = 5.dp).fillMaxWidth()) {
                        // The placeholder sits in the same Box as the inner text and is drawn only
                        // while the draft is empty.
                        if (text.isEmpty() && placeholder != null) {
                            BasicText(placeholder, style = RdTheme.typography.mono.copy(color = c.textFaint, fontSize = 13.sp))
                        }
                        inner()
                    }
                },
                modifier = Modifier.weight(1f),
            )
            // The icon appears only when both flags are set, so a read-only field cannot open the
            // dialog.
            if (datePicker && editable) {
                Spacer(Modifier.width(6.dp))
                BasicText("📅",
                    modifier = Modifier
                        .combinedClickable(
                            interactionSource = dateInteraction, indication = null,
                            onClick = { pickerOpen = true },
                        )
                        .pointerHoverIcon(PointerIcon.Hand)
                        .semantics { role = Role.Button; contentDescription = "Datum wählen" }
                        .padding(2.dp),
                    style = RdTheme.typography.mono.copy(fontSize = 14.sp),
                )
            }
        }
        if (invalid) {
            // Kept to one ellipsized line so a long message does not grow the row.
            BasicText(errorText,
                modifier = Modifier.padding(top = 1.dp),
                style = RdTheme.typography.label.copy(color = c.critical, fontSize = 10.sp),
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
        }
    }
    // Validate and commit a changed value once the field loses focus; blank input skips validation.
    Column(Modifier.onFocusChanged { focus ->
        if (!focus.hasFocus && text != value) {
            // If validate rejects "31.02.", invalid becomes true and nothing is committed. An
            // empty or blank draft bypasses validate and is committed as is.
            if (validate != null && text.isNotBlank() && !validate(text)) invalid = true
            else {
                invalid = false
                onCommit(text)
            }
        }
    }) { field() }

    // The dialog is composed only while pickerOpen is true, and only for date fields.
    if (datePicker && pickerOpen) {
        // The draft is parsed as a German date and turned into midnight UTC millis. Unparseable
        // text gives null, so no day is preselected.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = GermanDate.parse(text)?.atStartOfDayIn(TimeZone.UTC)?.toEpochMilliseconds(),
        )
        DatePickerDialog(
            onDismissRequest = { pickerOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    val picked = state.selectedDateMillis?.let {
                        // UTC is used both when reading and when writing the millis, so the picked
                        // day maps back to the same calendar date.
                        Instant.fromEpochMilliseconds(it).toLocalDateTime(TimeZone.UTC).date
                    }
                    pickerOpen = false
                    if (picked != null) {
                        // The picker commits immediately instead of waiting for focus loss. It
                        // skips onCommit when the formatted date equals the current value.
                        text = GermanDate.format(picked)
                        invalid = false
                        if (text != value) onCommit(text)
                    }
                }) { BasicText("Übernehmen", style = RdTheme.typography.body.copy(color = c.money)) }
            },
            dismissButton = {
                TextButton(onClick = { pickerOpen = false }) { BasicText("Abbrechen", style = RdTheme.typography.body) }
            },
        ) { DatePicker(state = state) }
    }
}
