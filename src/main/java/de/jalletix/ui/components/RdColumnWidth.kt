package de.jalletix.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Wie eine Tabellenspalte ihre Breite erhält: [Fixed] mit fester Breite oder [Weighted]
 * nach Gewichtsanteil.
 */
sealed interface RdColumnWidth {
    /** [minWidth] and [maxWidth] bound the width that resizing by drag can give. */
    data class Fixed(val width: Dp, val minWidth: Dp = 48.dp, val maxWidth: Dp = 480.dp) : RdColumnWidth
    /**
     * Weights are relative: weights 1 and 2 give one third and two thirds.
     */
    data class Weighted(val weight: Float = 1f) : RdColumnWidth
}
