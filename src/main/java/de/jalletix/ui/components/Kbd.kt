/*
 * Draws a one-line keycap: the text in the small monospace style and muted colour, on a subtle
 * fill with a 1 dp control-coloured border.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/** Keycap showing a shortcut such as "⌘K"; key names are not translated. */
@Composable
fun Kbd(text: String, modifier: Modifier = Modifier) {
    val colors = LocalRdColors.current
    // The fill and the border share one shape, so their corners match. Padding comes after both,
    // so it sits inside the border.
    val shape = RoundedCornerShape(4.dp)
    BasicText(
        text,
        modifier.background(colors.subtle, shape).border(1.dp, colors.borderControl, shape).padding(horizontal = 5.dp, vertical = 1.dp),
        style = LocalRdTypography.current.monoSmall.copy(color = colors.muted),
        maxLines = 1,
    )
}
