package de.jalletix.domain.purchases

import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.model.invoice.VatCategoryCode

/** Eine Position einer manuell erfassten Eingangsrechnung; [accountId] ist optional. */
data class ManualLineRequest(
    val description: String?,
    val quantity: Quantity?,
    val unitCode: String?,
    val unitPrice: UnitPrice?,
    val vatCategory: VatCategoryCode,
    val vatRate: VatRate,
    val accountId: String? = null,
)
