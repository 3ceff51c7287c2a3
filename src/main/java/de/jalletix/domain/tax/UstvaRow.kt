package de.jalletix.domain.tax

import kotlinx.serialization.Serializable

/**
 * One row of the UStVA box grid. [baseCents] is the Bemessungsgrundlage (net, cents) on which
 * [taxCents] (the tax payable/deductible) is built; either may be null. [entries] are the journal
 * entries booked onto the box; [bookedTaxCents] is the tax actually booked onto the box's Steuer
 * accounts, null when absent.
 */
@Serializable
data class UstvaRow(
    val kz: UstvaKz,
    val baseCents: Long?,
    val taxCents: Long?,
    val entries: List<UstvaEntryRef>,
    val bookedTaxCents: Long? = null,
)
