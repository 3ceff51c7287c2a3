/*
 * Holds one row per tax code for a company; rate may be null.
 */
package de.jalletix.data

import de.jalletix.core.money.VatRate

data class SelectVstTaxCodesForCompany(
    val id: String,
    val code: String,
    val name: String,
    val rate: VatRate?,
)
