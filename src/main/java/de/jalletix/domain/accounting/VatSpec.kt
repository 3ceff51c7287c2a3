package de.jalletix.domain.accounting

import de.jalletix.core.money.VatRate

/** A VAT segment: which leg, what rate, which acceptable tax codes and an optional pinned tax code id. */
data class VatSpec(
    val leg: VatLeg,
    val rate: VatRate,
    val candidateCodes: List<String>,
    val taxCodeId: String? = null,
)
