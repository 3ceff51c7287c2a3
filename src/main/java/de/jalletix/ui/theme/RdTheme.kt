package de.jalletix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import de.jalletix.core.i18n.Strings

/**
 * Zentraler Zugriffspunkt für alle JalleTix-Theme-Tokens —
 * analog zu `MaterialTheme.colorScheme` / `MaterialTheme.typography`:
 *
 * ```
 * val colors = RdTheme.colors
 * val typography = RdTheme.typography
 * ```
 */
object RdTheme {
    val colors: RdColors
        @Composable @ReadOnlyComposable get() = LocalRdColors.current

    val typography: RdTypography
        @Composable @ReadOnlyComposable get() = LocalRdTypography.current

    val shapes: RdShapes
        @Composable @ReadOnlyComposable get() = LocalRdShapes.current

    val spacing: RdSpacing
        @Composable @ReadOnlyComposable get() = LocalRdSpacing.current

    val platform: RdPlatformInfo
        @Composable @ReadOnlyComposable get() = LocalRdPlatform.current

    val strings: Strings
        @Composable @ReadOnlyComposable get() = LocalStrings.current
}

/**
 * The JalleTix design-system root: wraps content in `MaterialTheme` plus the project's
 * `LocalRd*` composition locals so Geist/Geist Mono, the palette, and the shape/spacing
 * tokens resolve for everything inside.
 *
 * [platform] defaults to [rdDetectPlatform]; [colors] defaults to [RdLightColors]. [fontScale]
 * scales the whole type scale.
 *
 * Fonts are loaded once via the internal `rdGeistFontFamily()` / `rdGeistMonoFontFamily()`.
 */
@Composable
fun RdTheme(
    platform: RdPlatform = rdDetectPlatform(),
    colors: RdColors = RdLightColors,
    fontScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    val geist = remember { rdGeistFontFamily() }
    val geistMono = remember { rdGeistMonoFontFamily() }
    // Keyed only on fontScale, because the two font families never change after the first
    // composition; a new scale rebuilds the styles.
    val typography = remember(fontScale) { rdTypography(geist, geistMono).scaled(fontScale) }
    // Recomputed whenever the platform or the palette changes.
    val info = remember(platform, colors) { rdPlatformInfo(platform, colors) }

    CompositionLocalProvider(
        LocalRdColors provides colors,
        LocalRdTypography provides typography,
        LocalRdShapes provides RdShapes(),
        LocalRdSpacing provides RdSpacing(),
        LocalRdPlatform provides info,
    ) {
        // MaterialTheme keeps its default colors and typography; Rd tokens come only from the
        // LocalRd locals.
        MaterialTheme {
            content()
        }
    }
}
