package de.jalletix.app.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import javax.imageio.ImageIO

/** Lädt ein lokal gespeichertes Bild als Compose-ImageBitmap, oder null. */
@Composable
fun rememberImageFile(path: String?): ImageBitmap? {
    // Dateizeit als Teil des Keys: wird die Datei ersetzt, wird neu geladen.
    val stamp = if (path != null) File(path).lastModified() else 0L
    // While loading, and after a path or file-time change, the value is null until the new image
    // is read.
    return produceState<ImageBitmap?>(initialValue = null, path, stamp) {
        value = if (path == null) null else
            withContext(Dispatchers.IO) {
                try {
                    // ImageIO.read returns null for formats it cannot decode. Any thrown failure
                    // also gives null.
                    ImageIO.read(File(path))?.toComposeImageBitmap()
                } catch (t: Throwable) {
                    null
                }
            }
    }.value
}
