package de.jalletix.model.invoice

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.DecimalSerializer
import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneySerializer
import de.jalletix.core.money.VatRate
import de.jalletix.core.money.VatRateSerializer
import kotlinx.serialization.Serializable

/**
 * Document-level allowance or charge.
 */
@Serializable
public data class DocumentAllowance(
    /** Allowance/charge amount. */
    @Serializable(with = MoneySerializer::class) val amount: Money,
    /** VAT category code of the allowance/charge. */
    val vatCategory: VatCategoryCode,
    /** VAT rate of the allowance/charge. */
    @Serializable(with = VatRateSerializer::class) val vatRate: VatRate,
    /** Allowance/charge reason. */
    val reason: String,
    /**
     * Factor in percent, if the allowance/charge is derived from a
     * base amount, otherwise null.
     */
    @Serializable(with = DecimalSerializer::class) val percent: Decimal? = null,
    /**
     * Base amount the allowance/charge refers to, if any.
     */
    @Serializable(with = MoneySerializer::class) val baseAmount: Money? = null,
)
