package de.jalletix.app.screenshots

import androidx.compose.runtime.Composable
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.overlays.CommandPalette
import de.jalletix.app.screens.dashboard.DashboardScreen
import de.jalletix.app.window.WinChromeScaffold
import de.jalletix.ui.theme.RdPlatform
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/** Logical render surface. We render at logical px and scale
 *  density to produce the different outputs. */
private val WIDTH: Int = 1400

private val HEIGHT: Int = 900

/**
 * Hosts [content] inside the desktop shell for [navigator], wrapped in the
 * window chrome that [platform] calls for.
 */
@Composable
fun ShellWrapper(platform: RdPlatform, navigator: Navigator, content: @Composable () -> Unit) {
    WizardChromeWrapper(platform) {
        DesktopShell(navigator = navigator) { content() }
    }
}

/** On Windows, wraps [content] in the in-window chrome sized to the render surface;
 *  other platforms render [content] as is. */
@Composable
fun WizardChromeWrapper(platform: RdPlatform, content: @Composable () -> Unit) {
    if (platform == RdPlatform.Windows) {
        // No real window exists, so the window actions are no-ops.
        WinChromeScaffold(
            appTitle = "JalleTix",
            windowState = WindowState(size = DpSize(WIDTH.dp, HEIGHT.dp)),
            onRequestClose = {},
            onRequestMinimize = {},
            onRequestToggleMaximize = {},
            onToggleAccount = { _, _ -> },
        ) { content() }
    } else {
        content()
    }
}

/**
 * Renders [content] into [outDir]/[name].png at the given [density]. Uses
 * renderComposeScene so no real window is shown. [platform] defaults to Mac
 * unless overridden; it drives WizardChromeWrapper's in-window chrome branch.
 */
fun render(
    outDir: File,
    name: String,
    density: Float,
    platform: RdPlatform = RdPlatform.Mac,
    content: @Composable () -> Unit,
) {
    // The image is always WIDTH x HEIGHT pixels whatever the density; density only scales how
    // large dp content is drawn within it.
    val image = renderComposeScene(
        width = WIDTH,
        height = HEIGHT,
        density = Density(density),
    ) {
        // A new Navigator per call, so no navigation state carries over between images.
        ShellWrapper(platform, Navigator(), content)
    }
    // encodeToData returns null on failure; throwing here means no file is written for that name.
    val data = image.encodeToData(EncodedImageFormat.PNG)
        ?: error("Failed to PNG-encode '$name'")
    val out = File(outDir, "$name.png")
    // Overwrites any existing file of the same name; outDir must already exist.
    out.writeBytes(data.bytes)
    println("wrote ${out.name} (${data.bytes.size} bytes, density=$density)")
}

@Composable
private fun CommandPaletteOverlayPreview() {
    DashboardScreen(Route.Dashboard)
    CommandPalette(onDismiss = {})
}
