package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

// Option row of the DATEV export screen: a checkbox and its label; a tap anywhere
// on the row toggles the option.
@Composable
private fun OptionRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.pointerInput(Unit) { detectTapGestures { onChange(!checked) } },
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box passes its own new value to onChange directly; taps elsewhere on the row go
        // through the tap handler above.
        RdCheckbox(checked, onChange, label = label)
        BasicText(label, style = RdTheme.typography.body.copy(color = RdTheme.colors.ink))
    }
}

// Summary line with an icon, a single-line text and an optional trailing slot.
@Composable
private fun SummaryLine(icon: String, tint: Color, text: String, trailing: @Composable (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, size = 17.dp, tint = tint, filled = true)
        // The text takes all the width left after the icon and the trailing slot, which keeps the
        // trailing content at the row's end; long text is cut with an ellipsis instead of
        // wrapping.
        BasicText(
            text,
            Modifier.weight(1f),
            style = RdTheme.typography.small.copy(color = RdTheme.colors.ink),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // With no trailing slot nothing is emitted here, and the text reaches the row's edge.
        trailing?.invoke()
    }
}
