package de.jalletix.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing-Tokens — Abstände und Ränder, von xxs (2) bis xl (20),
 * dazu die Seitenränder oben (24), seitlich (28) und unten (32).
 */
@Immutable
data class RdSpacing(
    val xxs: Dp = 2.dp,

    val xs: Dp = 4.dp,

    val sm: Dp = 8.dp,

    val md: Dp = 10.dp,

    /** Gap in Rastern. */
    val gridGap: Dp = 12.dp,

    val lg: Dp = 14.dp,

    /** Kleiner Abschnittsabstand. */
    val sectionGapSm: Dp = 16.dp,

    /** Großer Abschnittsabstand. */
    val sectionGapLg: Dp = 18.dp,

    val xl: Dp = 20.dp,

    /** Vertikales Seitenrand-Padding oben. */
    val pagePaddingTop: Dp = 24.dp,

    /** Horizontales Seitenrand-Padding. */
    val pagePaddingSide: Dp = 28.dp,

    /** Vertikales Seitenrand-Padding unten. */
    val pagePaddingBottom: Dp = 32.dp
)
