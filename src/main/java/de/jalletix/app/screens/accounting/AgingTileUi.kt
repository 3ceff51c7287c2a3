/*
 * Carries one aging tile's label, amount, count, bar fraction and color for display.
 */
package de.jalletix.app.screens.accounting

import androidx.compose.ui.graphics.Color
import de.jalletix.core.money.Money

data class AgingTileUi(
    val label: String,
    val amount: Money,
    val count: Long,
    val fraction: Float,
    val color: Color,
)
