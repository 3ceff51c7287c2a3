/*
 * Holds one row of an invoice's tax breakdown, pairing a VAT category and rate with its net basis
 * and tax amount, with custom serializers for money and rate.
 */
package de.jalletix.model.invoice

import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneySerializer
import de.jalletix.core.money.VatRate
import de.jalletix.core.money.VatRateSerializer
import kotlinx.serialization.Serializable

/**
 * The exemption fields default to null, so decoding accepts rows that omit them.
 */
@Serializable
data class InvoiceTaxSummaryEntry(
    val vatCategory: VatCategoryCode,
    @Serializable(with = VatRateSerializer::class) val vatRate: VatRate,
    @Serializable(with = MoneySerializer::class) val netBasis: Money,
    @Serializable(with = MoneySerializer::class) val vatAmount: Money,
    val exemptionReason: String? = null,
    val exemptionReasonCode: String? = null,
)
