package de.jalletix.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Wie eine Tabellenspalte ihre Breite erhält: [Fixed] mit fester Breite oder [Weighted]
 * nach Gewichtsanteil.
 */
sealed interface RdColumnWidth {
    data class Fixed(val width: Dp) : RdColumnWidth
    /**
     * Weights are relative: weights 1 and 2 give one third and two thirds.
     */
    data class Weighted(val weight: Float = 1f) : RdColumnWidth
}
