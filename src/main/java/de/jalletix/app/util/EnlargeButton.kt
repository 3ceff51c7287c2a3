/*
 * Draws a small square enlarge button with an icon centred in it, and runs onClick when it is
 * clicked. One interaction source feeds both the hover check and the click modifier, so the hover
 * background follows this button's own pointer state.
 */
package de.jalletix.app.util

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.rdIsHovered
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.icon.Icon

/** Kleiner "Vergrößern"-Button. */
@Composable
fun EnlargeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 30.dp,
) {
    // src is passed to rdClickable below, so hovered reflects pointer events on this same box.
    val src = rememberRdInteractionSource(); val hovered = rdIsHovered(src)
    // One shape is shared by background, border and click area so their outlines match.
    val shape = RoundedCornerShape(8.dp)
    // The icon scales with the button: the default 30.dp gives an icon of about 15.9.dp (30 ×
    // 0.53).
    Box(
        modifier = modifier
            .size(size)
            .background(if (hovered) Color(0xFFF2F2EF) else Color.White, shape)
            .border(BorderStroke(1.dp, Color(0x1F000000)), shape)
            .rdClickable(onClick = onClick, contentDescription = "Vergrößern", shape = shape, interactionSource = src),
        contentAlignment = Alignment.Center,
    ) { Icon("open_in_full", size = size * 0.53f, tint = Color(0xFF3A3A37)) }
}
