package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import kotlin.math.roundToInt

@Composable
private fun MmField(label: String, tag: String, value: Float, onCommit: (Float) -> Unit) {
  val c = RdTheme.colors
  val t = RdTheme.typography
  // Bumped only on a failed parse, since an unchanged value alone would not re-key the text.
  val version = remember { mutableIntStateOf(0) }
  // Keyed on value and version, so a new value from the caller, or a bump after a failed parse,
  // rebuilds the text and drops any edit; 12.6 shows as "13".
  val text = remember(value, version.intValue) { mutableStateOf(value.roundToInt().toString()) }
  // Hands a parsed number to onCommit; otherwise bumps the version so the text resets.
  fun commit() {
    // A comma counts as the decimal separator, so "12,5" commits 12.5.
    val mm = text.value.replace(',', '.').toFloatOrNull()
    if (mm != null) onCommit(mm)
    else version.intValue++
  }
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    BasicText(label, style = t.small.copy(color = c.text2))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      // Losing focus commits only when the text differs from the rounded value, so tabbing past an
      // untouched field never calls onCommit.
      RdTextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier
          .width(76.dp)
          .testTag(tag)
          .onFocusChanged { if (!it.isFocused && text.value != value.roundToInt().toString()) commit() }
          .onPreviewKeyEvent { e ->
            if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
              commit()
              // Consuming Enter keeps it from reaching the field itself.
              true
            } else {
              false
            }
          },
      )
      BasicText("mm", style = t.small.copy(color = c.muted))
    }
  }
}
