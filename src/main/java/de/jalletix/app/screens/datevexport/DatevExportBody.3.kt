package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/** Eingabefeld-Rahmen mit vertikal zentriertem Inhalt. */
@Composable
private fun FieldBox(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The border is applied before the padding, so the 1dp outline sits at the outer edge and
    // content starts 10dp inside it. The height is fixed at 32dp and does not grow with the
    // content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .border(BorderStroke(1.dp, RdTheme.colors.borderControl), RoundedCornerShape(7.dp))
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun FieldLabel(text: String) {
    BasicText(
        text,
        style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted),
        modifier = Modifier.padding(bottom = 4.dp),
    )
}

/** Nicht bearbeitbares Feld mit Beschriftung. */
@Composable
private fun ReadOnlyField(label: String, value: String, mono: Boolean, modifier: Modifier) {
    val t = RdTheme.typography
    Column(modifier = modifier) {
        FieldLabel(label)
        // The caller's modifier sizes the Column, while the box gets a fresh Modifier and fills
        // the column's width.
        FieldBox(content = { FieldValue(value, mono, t) })
    }
}
