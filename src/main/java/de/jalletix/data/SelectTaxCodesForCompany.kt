/*
 * Row describing a tax code by id, code and name; its VAT rate may be absent.
 */
package de.jalletix.data

import de.jalletix.core.money.VatRate

data class SelectTaxCodesForCompany(
    val id: String,
    val code: String,
    val name: String,
    val rate: VatRate?,
)
