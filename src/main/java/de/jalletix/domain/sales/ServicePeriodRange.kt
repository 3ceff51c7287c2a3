package de.jalletix.domain.sales

import kotlinx.datetime.LocalDate

/**
 * Calendar range a service covers, from [from] to [to].
 */
data class ServicePeriodRange(val from: LocalDate, val to: LocalDate)
