package de.jalletix.app.screens.sales

import de.jalletix.core.money.Money
import de.jalletix.domain.sales.SalesDocStatus

/** Display data of one row of the sales list. */
data class SalesListRow(
    val id: String,
    val number: String,
    val customerName: String,
    val date: String,
    val secondaryDate: String,
    val referenceText: String,
    val progressText: String,
    val progressFraction: Float,
    val positionsText: String,
    val reasonText: String,
    val overdueDaysText: String,
    val levelText: String,
    val feeText: String,
    val amount: Money,
    val amountText: String,
    val formatText: String,
    val status: SalesDocStatus,
)

/** Null when the number is blank or only the "—" placeholder. */
internal fun SalesListRow.numberOrNull(): String? = number.takeIf { it.isNotBlank() && it != "—" }
