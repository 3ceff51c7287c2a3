/*
 * One sales editor line for the UI: quantity, unit price, net and gross are held as text, and the
 * VAT rate as a whole-number percent.
 */
package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesLineType

data class SalesEditorLineUi(
    val id: String,
    val position: Int,
    val name: String,
    val description: String,
    val quantityText: String,
    val unitCode: String,
    val unitPriceText: String,
    val vatRatePercent: Int,
    val netText: String,
    val grossText: String,
    val lineType: SalesLineType,
)
