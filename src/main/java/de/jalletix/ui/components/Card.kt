package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.LocalRdColors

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
    Column(
        modifier.clip(shape).background(colors.surface, shape).border(1.dp, colors.borderCard, shape).padding(padding),
        content = content,
    )
}
