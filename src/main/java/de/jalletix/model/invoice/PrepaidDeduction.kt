package de.jalletix.model.invoice

import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneySerializer
import de.jalletix.core.money.VatRate
import de.jalletix.core.money.VatRateSerializer
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Record of one prepayment deduction.
 */
@Serializable
data class PrepaidDeduction(
    val invoiceNumber: String,
    val issueDate: LocalDate? = null,
    val vatCategory: VatCategoryCode,
    @Serializable(with = VatRateSerializer::class) val vatRate: VatRate,
    @Serializable(with = MoneySerializer::class) val netAmount: Money,
    @Serializable(with = MoneySerializer::class) val vatAmount: Money,
    val taxCode: String? = null,
)
