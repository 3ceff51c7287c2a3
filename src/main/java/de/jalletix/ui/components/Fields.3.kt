package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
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
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanDate
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Datums-Eingabe in deutscher Schreibweise (TT.MM.JJJJ) mit Button für den
 * Datumswähler. Ein im Wähler gewähltes Datum wird als formatierter String an
 * [onValueChange] übergeben.
 */
@Composable
fun RdDateField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** Wird zusätzlich beim Klick auf den Wähler-Button aufgerufen. null (Standard) = nichts. */
    onPickerClick: (() -> Unit)? = null,
    /**
     * Fehlertext unter dem Feld aus dem Host. null = eigene Formatprüfung, die erst
     * nach Berühren angezeigt wird; gesetzt → der Text wird sofort angezeigt.
     */
    errorText: String? = null,
    /** Pflichtfeld: eine leere Eingabe gilt nach Berühren als Fehler. */
    required: Boolean = false,
    label: String? = "Datum",
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // Eigene Fehler werden erst angezeigt, nachdem das Feld berührt wurde.
    var touched by remember { mutableStateOf(false) }
    // The picker popup is shown only while this flag is true. Both picking and dismissing clear
    // it.
    var pickerOpen by remember { mutableStateOf(false) }
    val formatError = when {
        // A blank value is an error only when required and touched. A blank optional field never
        // shows an error.
        value.isBlank() -> if (required && touched) "Bitte ein Datum eingeben (TT.MM.JJJJ)" else null
        GermanDate.parse(value) == null -> "Kein gültiges Datum (TT.MM.JJJJ)"
        else -> null
    }
    // A host errorText always wins and shows at once, even before the field is touched. The
    // field's own format error appears only once touched is true.
    val message = errorText ?: if (touched) formatError else null
    Column(modifier = modifier) {
        RdFieldChrome(
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            error = message != null,
            extra = {
                Box {
                    // Button mit sichtbarer Fläche, der den Datumswähler öffnet.
                    androidx.compose.material3.Surface(
                        color = colors.containerLow,
                        contentColor = colors.info,
                        shape = Radii.field,
                        enabled = enabled,
                        onClick = {
                            onPickerClick?.invoke()
                            pickerOpen = true
                        },
                        modifier = Modifier.padding(start = 6.dp),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // contentDescription follows label and is null when label is null. The
                            // text field's semantics fall back to "Datum" instead.
                            Icon(
                                imageVector = Icons.Filled.CalendarMonth,
                                contentDescription = label,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                }
            },
        ) { field ->
            BasicTextField(
                value = value,
                onValueChange = { raw -> onValueChange(formatGermanDateInput(raw)) },
                singleLine = true,
                textStyle = typography.body.copy(color = colors.text),
                enabled = enabled,
                cursorBrush = SolidColor(colors.info),
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.fieldVertical)
                    .semantics { contentDescription = label ?: "Datum" }
                    .onFocusChanged { if (it.hasFocus.not()) touched = true },
                decorationBox = { inner ->
                    Row(modifier = field, verticalAlignment = Alignment.CenterVertically) {
                        // fillMaxWidth on the Box makes the inner text area take the whole row
                        // width, so taps anywhere in the row reach the input.
                        Box(Modifier.fillMaxWidth()) { inner() }
                    }
                },
            )
        }

        // pickerOpen and touched use remember, not rememberSaveable, so they survive recomposition
        // but reset when the composable leaves composition.
        if (pickerOpen) {
            // Der aktuelle Text wird einmal geparst; der Wähler erhält das Datum
            // (oder null) zur Vorbelegung.
            val date = GermanDate.parse(value)
            // date is null when the text is blank or unparsable, so the picker then opens without
            // a preselection.
            DatePickerPopup(
                value = date,
                onDateSelected = { picked ->
                    // Normalisierung auf das Eingabeschema.
                    onValueChange(picked.toGermanDate().format())
                    pickerOpen = false
                    touched = true // Wahl aus dem Wähler darf sofort Fehler zeigen
                },
                onDismiss = { pickerOpen = false },
            )
        }
        if (message != null) {
            // Fehlertext unter dem Feld.
            BasicText(
                text = message,
                style = typography.small.copy(color = colors.toneRedFg),
                modifier = Modifier.padding(start = 2.dp, top = 3.dp).semantics {
                    // The error announcement uses the same "Datum" fallback as the field, so
                    // screen readers name the field even without a label.
                    error("${label ?: "Datum"}: $message")
                },
            )
        }
    }
}
