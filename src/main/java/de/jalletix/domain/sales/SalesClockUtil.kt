package de.jalletix.domain.sales

import de.jalletix.core.ids.AppClock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** The current calendar date in the device zone. */
fun AppClock.today(): LocalDate = now().toLocalDateTime(TimeZone.currentSystemDefault()).date
