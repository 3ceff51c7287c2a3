package de.jalletix.app.screens.banking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

// It draws a labelled value inside a rounded, tinted box.
@Composable
private fun SummaryTile(label: String, value: String, valueColor: Color, modifier: Modifier = Modifier) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Background comes before padding, so the tint and rounded corners cover the padded area and
    // the text sits inside it.
    Column(
        modifier = modifier
            .background(colors.subtle, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        BasicText(label, style = typography.caption.copy(color = colors.muted))
        // Only colour, size and weight are overridden here; the rest of cardTitle, after
        // tabularNums, is kept, so each value takes the caller's valueColor at one fixed size.
        BasicText(value, style = typography.cardTitle.tabularNums().copy(color = valueColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
    }
}
