package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Layout panel as a bordered, titled card (semibold title, card background, border).
 */
@Composable
private fun PanelSection(
    title: String,
    content: @Composable () -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Background and border share one 10.dp rounded shape so the fill follows the stroke's
    // corners. Padding comes last so the 12.dp inset sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BasicText(
            title,
            style = typography.body.copy(
                color = colors.ink,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        // Content is emitted straight into this Column, so each top-level child is spaced 8.dp
        // apart like the title.
        content()
    }
}

/**
 * Small secondary-colored label placed above a control.
 */
@Composable
private fun LabeledControl(
    label: String,
    content: @Composable () -> Unit,
) {
    val colors = RdTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BasicText(
            label,
            style = RdTheme.typography.small.copy(color = colors.text2),
        )
        // Every top-level child of content gets a 4.dp gap, not just the first one below the
        // label.
        content()
    }
}
