package de.jalletix.app.screens.backup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/** Eine Label-/Wert-Zeile; der Wert wahlweise in Monospace. */
@Composable
private fun KeyValue(label: String, value: String, mono: Boolean = false) {
    // The weights split the row 40/60, so values line up in one column across rows whatever the
    // label length.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            label,
            style = RdTheme.typography.body.copy(color = RdTheme.colors.muted),
            modifier = Modifier.weight(0.4f),
        )
        BasicText(
            value,
            style = (if (mono) RdTheme.typography.mono else RdTheme.typography.body)
                .copy(color = RdTheme.colors.ink),
            modifier = Modifier.weight(0.6f),
        )
    }
}

/** Ein mit subtiler Fläche + Rand gerahmtes Panel. */
@Composable
private fun Panel(content: @Composable () -> Unit) {
    // Background and border share the 10dp shape so the fill stays within the rounded corners;
    // padding comes last, so the content sits inside the border.
    Column(
        Modifier.fillMaxWidth()
            .background(RdTheme.colors.subtle, RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, RdTheme.colors.borderCard), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        content()
    }
}
