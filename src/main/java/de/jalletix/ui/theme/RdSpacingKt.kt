@file:JvmName("RdSpacingKt")

package de.jalletix.ui.theme

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * Static local: swapping the provided value recomposes the whole subtree below it; with no
 * provider, the default RdSpacing() values apply.
 */
val LocalRdSpacing = staticCompositionLocalOf { RdSpacing() }

/**
 * Setzt das Standard-Seitenrand-Padding (seitlich [RdSpacing.pagePaddingSide],
 * oben [RdSpacing.pagePaddingTop], unten [RdSpacing.pagePaddingBottom]) auf dem
 * äußersten Body-Container eines Bildschirms.
 */
@Composable
fun Modifier.rdPagePadding(): Modifier {
    val s = LocalRdSpacing.current
    // Start/end rather than left/right, so the side margins follow layout direction.
    return padding(
        start = s.pagePaddingSide,
        top = s.pagePaddingTop,
        end = s.pagePaddingSide,
        bottom = s.pagePaddingBottom
    )
}
