package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdTheme

/**
 * Each control keeps its own remembered state, so edits survive recomposition but reset when the
 * gallery leaves composition.
 */
@Composable
private fun FieldsGallery() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            var text by remember { mutableStateOf("") }
            RdTextField(text, { text = it }, Modifier.widthDp(180), placeholder = "Text…")
            // Seeded with a dot-grouped, comma-decimal amount so the field shows a filled value,
            // not only its empty look.
            var money by remember { mutableStateOf("1.234,56") }
            RdMoneyField(money, { money = it }, Modifier.widthDp(140))
            var date by remember { mutableStateOf("28.09.2026") }
            RdDateField(date, { date = it }, Modifier.widthDp(140))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            var search by remember { mutableStateOf("") }
            // The shortcut comes from the platform theme, so the hint follows the running
            // platform's binding.
            RdSearchField(
                search,
                { search = it },
                Modifier.widthDp(280),
                placeholder = "Kunden, Rechnungen…",
                shortcut = RdTheme.platform.shortcuts.search
            )
            // Both start true so the on and checked looks are visible at once.
            var toggle by remember { mutableStateOf(true) }
            RdToggle(toggle, { toggle = it })
            var checked by remember { mutableStateOf(true) }
            RdCheckbox(checked, { checked = it })
        }
    }
}

/** Feste Breite in dp. */
private fun Modifier.widthDp(value: Int) = this.width(value.dp)
