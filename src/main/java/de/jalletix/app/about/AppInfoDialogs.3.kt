package de.jalletix.app.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.jetbrains.skia.Image as SkiaImage

/** App logo loaded from the bundled icon resource; draws nothing if it cannot be loaded. */
@Composable
private fun AppLogo(size: Dp) {
    // Remembered so the resource is read and decoded once while this stays in the composition, not
    // on every recomposition.
    val bitmap = remember {
        // A missing resource or a failed decode yields null instead of throwing, so the dialog
        // still opens without a logo.
        runCatching {
            val resBytes = Thread.currentThread().contextClassLoader
                .getResourceAsStream("app-icon.png")?.use { it.readBytes() }
            resBytes?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
        }.getOrNull()
    }
    // Corner radius is a fixed fraction of the size, e.g. 72.dp gives 16.dp, and the shadow uses
    // the same shape as the clip.
    bitmap?.let { img ->
        Image(
            bitmap = img,
            contentDescription = "JalleTix",
            modifier = Modifier
                .size(size)
                .shadow(10.dp, RoundedCornerShape(size / 4.5f))
                .clip(RoundedCornerShape(size / 4.5f)),
        )
    }
}

@Composable
fun AboutDialog(onDismiss: () -> Unit, onCheckUpdates: () -> Unit) {
    val colors = RdTheme.colors
    val t = RdTheme.typography
    Modal(onDismiss = onDismiss, width = 400.dp) {
        AboutDialogContent(colors, t, onCheckUpdates, onDismiss)
    }
}

@Composable
private fun AboutLink(icon: String, label: String, onClick: () -> Unit) {
    val colors = RdTheme.colors
    Row(
        modifier = Modifier
            .rdClickable(onClick, shape = RoundedCornerShape(6.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, size = 15.dp, tint = colors.accent)
        BasicText(label, style = RdTheme.typography.small.copy(
            color = colors.accent, fontWeight = FontWeight.Medium,
        ))
    }
}

@Composable
private fun UpdateDialog(state: UpdateDialogState, onDismiss: (Boolean) -> Unit) {
    val colors = RdTheme.colors
    val t = RdTheme.typography
    // Starts unchecked each time the dialog enters the composition.
    val askRemember = remember { mutableStateOf(false) }
    // Dismissing through the modal itself always reports false, whatever askRemember holds; only
    // the content's own actions pass the remembered choice.
    Modal(onDismiss = { onDismiss(false) }, width = 440.dp) {
        UpdateDialogContent(state, t, colors, askRemember, onDismiss)
    }
}
