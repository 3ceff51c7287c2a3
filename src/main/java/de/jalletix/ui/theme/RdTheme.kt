package de.jalletix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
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
