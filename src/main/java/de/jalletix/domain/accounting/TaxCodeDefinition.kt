package de.jalletix.domain.accounting

import de.jalletix.core.money.VatRate
import kotlinx.datetime.LocalDate

/**
 * A German VAT tax code.
 *
 * @param ustvaKzBase UStVA field for the net base.
 * @param ustvaKzTax UStVA field for the VAT amount.
 * @param accountRole Posting account role for the VAT line.
 * @param baseAccountRole Posting account role for the net base.
 * @param datevBuKey DATEV BU-Schlüssel when one applies.
 */
data class TaxCodeDefinition(
    val code: String,
    val name: String,
    val kind: TaxCodeKind,
    val rate: VatRate?,
    val validFrom: LocalDate,
    val validTo: LocalDate? = null,
    val ustvaKzBase: Int? = null,
    val ustvaKzTax: Int? = null,
    val accountRole: AccountRole? = null,
    val baseAccountRole: AccountRole? = null,
    val datevBuKey: String? = null,
)
