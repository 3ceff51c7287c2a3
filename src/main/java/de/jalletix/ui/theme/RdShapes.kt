package de.jalletix.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.dp

/**
 * Rechnung Desk — Eckenradien.
 */
@Immutable
data class RdShapes(
    val card: RoundedCornerShape = RoundedCornerShape(12.dp),
    val control: RoundedCornerShape = RoundedCornerShape(8.dp),
    val controlSmall: RoundedCornerShape = RoundedCornerShape(7.dp),
    val pill: RoundedCornerShape = RoundedCornerShape(20.dp),
    val chip: RoundedCornerShape = RoundedCornerShape(5.dp),
    val avatar: RoundedCornerShape = RoundedCornerShape(8.dp),
    /** Modal Mac-Variante (14dp). */
    val modalMac: RoundedCornerShape = RoundedCornerShape(14.dp),
    /** Modal Win-Variante (8dp). */
    val modalWin: RoundedCornerShape = RoundedCornerShape(8.dp),
)
