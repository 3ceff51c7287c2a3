/*
 * Draws a badge showing either a bitmap logo or up to two uppercase initials, clipped to a circle
 * or a rounded square. The chosen shape is used for both the clip and the background. Corner
 * radius, logo padding and text size are all scaled from the size parameter. When an image is
 * given, the background colour parameter is replaced by white.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdTypography

@Composable
fun Avatar(initials: String, modifier: Modifier = Modifier, size: Dp = 32.dp, background: Color = Color(0xFF141414), foreground: Color = Color.White, shape: RdAvatarShape? = RdAvatarShape.Square, image: androidx.compose.ui.graphics.ImageBitmap? = null) {
    val rt = LocalRdTypography.current
    // Wenn ein echtes Logo gesetzt ist, wird KEIN farbiger Hintergrund hinterlegt –
    // sondern eine weiße Träger-Fläche, in die das Logo mittig (contain) eingepasst wird.
    val clip = if (shape == RdAvatarShape.Circle) CircleShape else RoundedCornerShape(size / 4)
    Box(
        modifier
            .size(size)
            .clip(clip)
            .background(if (image != null) Color.White else background, clip),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            // The logo is inset by a tenth of the size (3.2dp at 32dp) and scaled with Fit, so it
            // is never cropped.
            Image(
                bitmap = image,
                contentDescription = null,            // Dekoration
                modifier = Modifier.fillMaxSize().padding(size / 10),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Only the first two characters are shown; an empty string shows nothing. The font
            // size is 0.4 of the size value, so 32dp gives 12.8sp.
            BasicText(
                initials.take(2).uppercase(),
                style = rt.small.copy(color = foreground, fontSize = (size.value * 0.4).sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
