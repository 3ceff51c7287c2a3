package de.jalletix.domain.catalog

import de.jalletix.core.money.VatRate

/**
 * A selectable tax code: the stable [id], the display [code], a human [name]
 * and its VAT [rate].
 */
data class TaxCodeOption(
    val id: String,
    val code: String,
    val name: String,
    val rate: VatRate,
)
