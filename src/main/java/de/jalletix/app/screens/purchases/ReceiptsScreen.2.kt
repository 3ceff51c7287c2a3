package de.jalletix.app.screens.purchases

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdTheme

// Draws the receipt image, cropped to fill a rounded, bordered box; empty box when there are no bytes.
@Composable
private fun ReceiptThumbnail(bytes: ByteArray?, modifier: Modifier = Modifier) {
    val c = RdTheme.colors
    val shape = RoundedCornerShape(4.dp)
    // Clipping before the background keeps the fill inside the rounded corners; the border reuses
    // the same shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(c.subtle)
            .border(BorderStroke(1.dp, c.borderControl), shape),
        contentAlignment = Alignment.Center,
    ) {
        if (bytes != null) {
            // ByteArray compares by reference, so the same array decodes once across
            // recompositions, while a new array with equal contents decodes again.
            val img = remember(bytes) { bytes.decodeToImageBitmap() }
            Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
