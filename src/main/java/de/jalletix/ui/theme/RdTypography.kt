package de.jalletix.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * The full JalleTix type scale. One composition local; screens read
 * `LocalRdTypography.current.pageTitle` etc. The sans and mono families loaded in `RdTheme`
 * are kept alongside the styles as [geist] and [geistMono].
 */
@Immutable
data class RdTypography(
    val geist: FontFamily,
    val geistMono: FontFamily,
    val pageTitle: TextStyle,
    val editorTitle: TextStyle,
    val sectionTitle: TextStyle,
    val cardTitle: TextStyle,
    val body: TextStyle,
    val small: TextStyle,
    val caption: TextStyle,
    val tableHeader: TextStyle,
    val overline: TextStyle,
    val kpiValue: TextStyle,
    val mono: TextStyle,
    val monoSmall: TextStyle,
)
