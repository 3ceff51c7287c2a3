package de.jalletix.app.screens.sales

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanDate
import de.jalletix.ui.components.DatePickerPopup
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

@Composable
private fun MetaInput(
    value: String, editable: Boolean, onCommit: (String) -> Unit,
    placeholder: String? = null, validate: ((String) -> Boolean)? = null, errorText: String? = null,
    datePicker: Boolean = false,
) {
    val rd = RdTheme.typography
    val c = RdTheme.colors
    // Keyed on value: when the caller passes a new value, the local edit is dropped and the error
    // mark is reset.
    val text = remember(value) { mutableStateOf(value) }
    val calendarOpen = remember { mutableStateOf(false) }
    val invalid = remember(value) { mutableStateOf(false) }
    val commit = remember(text, value, validate, invalid, onCommit) {
        {
            val t = text.value.trim()
            // An unchanged value always passes, even if it fails validate. Without validate, any
            // trimmed text is committed, so " 12 " commits as "12".
            val ok = t == value || validate == null || validate(t)
            invalid.value = !ok
            if (ok) onCommit(t)
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            InlineField(
                value = text.value, onValueChange = { text.value = it; invalid.value = false },
                onDone = { commit() }, textStyle = rd.body.copy(color = c.ink, fontSize = 13.sp),
                modifier = Modifier.weight(1f)
                    .then(if (invalid.value)
                        Modifier.border(1.dp, c.toneRedFg, RoundedCornerShape(5.dp)) else Modifier),
                editable = editable,
                placeholder = placeholder,
                // Enter bestaetigt beim KeyDown; alle anderen Tasten laufen normal weiter.
                keyModifier = Modifier.onPreviewKeyEvent {
                    if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                        // Returning true consumes Enter before the field sees it. Every other key
                        // returns false and reaches the field.
                        commit(); true
                    } else false
                },
            )
            // Datum-Kalender: nur dort, wo es etwas zu waehlen gibt.
            if (datePicker && editable) {
                Box(
                    Modifier.padding(start = 4.dp)
                        .rdClickable(onClick = { calendarOpen.value = true }, semanticsLabel = "Datum auswählen",
                            shape = RoundedCornerShape(4.dp))
                        .padding(2.dp)
                ) {
                    // The icon stays tinted while the popup is open.
                    Icon("calendar_today", null, 15.dp, if (calendarOpen.value) c.accent else c.muted)
                }
            }
        }
        if (calendarOpen.value) {
            DatePickerPopup(
                current = GermanDate.parse(text.value),
                onPick = { picked ->
                    calendarOpen.value = false
                    text.value = picked.toString()
                    // Ein gewaehltes Datum wird direkt uebernommen (wie ein Dropdown), kein Enter-Umweg.
                    invalid.value = false
                    if (picked.toString() != value) onCommit(picked.toString())
                },
                onDismiss = { calendarOpen.value = false },
            )
        }
        // Formatfehler unter dem Feld: das Feld sitzt rot und die Stelle sagt warum.
        if (invalid.value && errorText != null) {
            BasicText(errorText, Modifier.padding(start = 4.dp, top = 2.dp),
                style = rd.caption.copy(color = c.toneRedFg, fontSize = 11.5.sp))
        }
    }
}
