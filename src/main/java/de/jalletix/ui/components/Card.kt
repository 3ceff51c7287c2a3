/*
 * Draws two card components: a rounded, bordered surface that lays its content out in a column,
 * and a key-figure card built on it. The key-figure card shows a label and icon row, a large
 * value, and a row with a tinted change chip and a muted note, with colors and text styles taken
 * from the theme composition locals.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/** White card with a hairline border; [padding] insets the content, [radius] rounds the corners. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp,
    radius: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalRdColors.current
    val shape = RoundedCornerShape(radius)
    // Order matters here. The caller's modifier applies outside the card, and clip and background
    // follow the rounded shape. The border is drawn before the padding, so the padding only insets
    // the content, and the default padding of zero lets content touch the border.
    Column(
        modifier.clip(shape).background(colors.surface, shape).border(1.dp, colors.borderCard, shape).padding(padding),
        content = content,
    )
}

/** Kennzahl-Karte: Bezeichnung mit Icon, Wert, Veränderung im Ton [tone] und eine Erläuterung. */
@Composable
fun KpiCard(
    label: String,
    value: String,
    icon: String,
    delta: String,
    tone: RdTone,
    sub: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    Card(modifier, padding = 16.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the label all the width the icon leaves, which keeps the icon at
            // the right edge. With maxLines = 1, a long label is cut rather than wrapped.
            BasicText(label, Modifier.weight(1f), style = typography.small.copy(color = colors.muted), maxLines = 1)
            Icon(icon, size = 18.dp, tint = colors.muted)
        }
        BasicText(value, Modifier.padding(top = 8.dp), style = typography.kpiValue.copy(color = colors.ink), maxLines = 1)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Background comes before padding, so the tinted pill also covers the padding around
            // the change text; both colors come from the tone.
            BasicText(
                delta,
                Modifier.background(tone.bg(colors), RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
                style = typography.caption.copy(color = tone.fg(colors), fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
            BasicText(sub, style = typography.caption.copy(color = colors.muted), maxLines = 1)
        }
    }
}
