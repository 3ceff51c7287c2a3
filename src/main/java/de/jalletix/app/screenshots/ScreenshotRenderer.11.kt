package de.jalletix.app.screenshots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdTheme

// === Render surface ==========================================================

// Wraps the screenshot content in the app theme for the given platform and
// fills the whole surface with the canvas colour behind it.
private fun render(platform: RdPlatform, content: @Composable () -> Unit) {
    setContent {
        RdTheme(platform) {
            // The Box sits inside RdTheme so canvas is read under this platform's theme;
            // fillMaxSize paints the background where content leaves the surface empty.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(RdTheme.colors.canvas),
            ) { content() }
        }
    }
}
