package de.jalletix.domain.accounting

import de.jalletix.core.money.VatRate
import kotlinx.datetime.LocalDate

/** No configured tax code carries [rate] on [date] among the acceptable [candidates]. */
class UnknownTaxRateException(
    val rate: VatRate,
    val date: LocalDate,
    val candidates: Collection<String>,
) : IllegalStateException("No tax code among $candidates carries rate $rate on $date")
