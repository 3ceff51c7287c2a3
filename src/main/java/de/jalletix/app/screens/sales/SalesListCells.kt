/*
 * Renders single-line text cells and small bordered chips for the sales list, both styled from
 * RdTheme colors and typography. SalesCellText maps a tone to a theme color and picks a monospace
 * or tabular body style, while SalesFormatChip draws caption text in a white rounded box.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

@Composable
internal fun SalesCellText(
    text: String,
    align: TextAlign = TextAlign.Start,
    mono: Boolean = false,
    tone: SalesCellTone = SalesCellTone.Ink,
    weight: FontWeight = FontWeight.Normal,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val color = when (tone) {
        SalesCellTone.Ink -> c.ink
        SalesCellTone.Gray -> c.text3
        SalesCellTone.Red -> c.toneRedFg
    }
    // Monospace cells use a fixed 12.5sp size, and other cells take the body style through
    // tabularNums.
    val base = if (mono) t.mono.copy(fontSize = 12.5.sp) else tabularNums(t.body)
    // The text fills the cell width so that align can place it, and one line with an ellipsis cuts
    // off long values instead of wrapping.
    BasicText(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = base.copy(color = color, fontWeight = weight, textAlign = align),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun SalesFormatChip(text: String) {
    val c = RdTheme.colors
    val shape = RoundedCornerShape(5.dp)
    // Background and border come before padding, so the padding lies inside the border.
    BasicText(
        text = text,
        modifier = Modifier
            .background(Color.White, shape)
            .border(BorderStroke(1.dp, c.borderControl), shape)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        style = RdTheme.typography.caption.copy(fontSize = 11.5.sp, color = c.text2),
    )
}
