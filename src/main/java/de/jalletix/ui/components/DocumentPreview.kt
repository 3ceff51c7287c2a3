/*
 * Draws a white page of fixed, roughly A4 proportions, centred on a light grey backdrop, with the
 * caller's content inside. If draftWatermark is set, a faint rotated label lies over the content.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.theme.LocalRdColors

/** A4-Dokumentvorschau: weiße Fläche auf hellgrauem Hintergrund, mit optionalem Entwurfs-Wasserzeichen. */
@Composable
fun DocumentPreview(
    modifier: Modifier = Modifier,
    draftWatermark: Boolean = false,
    content: @Composable () -> Unit,
) {
    val c = LocalRdColors.current
    // The page keeps its fixed size and stays centred, however large the outer box is.
    Box(modifier.background(Color(0xFFEFEFEC)).padding(16.dp), contentAlignment = Alignment.Center) {
        // 300 dp times 297/210 gives about 424 dp. After the 22 dp padding, the content gets 256
        // by 380 dp.
        Box(
            Modifier
                .width(300.dp)
                .height(424.dp) // ≈ A4-Proportion (210×297), skaliert
                .background(Color.White)
                .padding(22.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
            // The watermark is composed after the content, so it is drawn on top, and its 5% alpha
            // keeps the content readable.
            if (draftWatermark) {
                // align(Center) overrides the TopStart alignment for this child only. rotationZ =
                // -24f turns the label counterclockwise when drawn, without changing its layout.
                BasicText(
                    "ENTWURF",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .graphicsLayer { rotationZ = -24f },
                    style = TextStyle(
                        color = Color.Black.copy(alpha = 0.05f),
                        fontSize = 40.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
    }
}
