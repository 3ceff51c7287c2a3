package de.jalletix.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.jalletix.core.format.GermanDate
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

import kotlinx.datetime.LocalDate

/**
 * Screen readers hear label and message as one string, e.g. label "Betrag" and message "required"
 * give "Betrag: required".
 */
private fun Modifier.setDescription(label: String, message: String): Modifier =
  semantics { contentDescription = "$label: $message" }

@Composable
private fun searchIcon(colors: RdColors) {
  Icon("search", tint = colors.faint, size = 18.dp)
}

@Composable
private fun searchHint(hint: String) {
  Kbd(hint)
}

@Composable
private fun searchFieldContent(
  value: String,
  typography: RdTypography,
  colors: RdColors,
  placeholder: String,
  focusRequester: FocusRequester?,
  onValueChange: (String) -> Unit,
  field: Modifier,
) {
  Box(modifier = Modifier.fillMaxWidth()) {
    // BasicTextField draws no placeholder of its own, so the hint sits under it in the same Box
    // and shows only while the text is empty.
    if (value.isEmpty()) {
      BasicText(
        text = placeholder,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = typography.body.copy(color = colors.textFaint),
      )
    }
    var fieldModifier = field
    // The focus requester is attached only when one is given; without it the field still takes
    // focus by tap.
    if (focusRequester != null) fieldModifier = fieldModifier.focusRequester(focusRequester)
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      singleLine = true,
      textStyle = typography.body.copy(color = colors.ink),
      cursorBrush = SolidColor(colors.accent),
      modifier = fieldModifier.fillMaxWidth(),
    )
  }
}

@Composable
private fun dropdownItemText(
  label: (Any?) -> String,
  option: Any?,
  typography: RdTypography,
  colors: RdColors,
) {
  BasicText(label(option), style = typography.body.copy(color = colors.ink))
}

@Composable
private fun ColumnScope.dropdownItems(
  options: List<Any?>,
  onSelect: (Any?) -> Unit,
  label: (Any?) -> String,
  typography: RdTypography,
  colors: RdColors,
  expanded: MutableState<Boolean>,
) {
  options.forEach { option ->
    DropdownMenuItem(
      text = { dropdownItemText(label, option, typography, colors) },
      onClick = {
        onSelect(option)
        setExpanded(expanded, false)
      },
    )
  }
}

private fun onDatePicked(
  picked: LocalDate,
  onValueChange: (String) -> Unit,
  pickerOpen: MutableState<Boolean>,
  touched: MutableState<Boolean>,
) {
  // The field is marked touched before the new value is passed on, so the value arrives on a
  // touched field.
  setPickerOpen(pickerOpen, false)
  setTouched(touched, true)
  // Callers receive the picked date as GermanDate text, not as a LocalDate.
  onValueChange(GermanDate.format(picked))
}
