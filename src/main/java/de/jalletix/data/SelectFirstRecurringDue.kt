/*
 * Holds a name together with its next run date as a LocalDate.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectFirstRecurringDue(
  val name: String,
  val next_run_date: LocalDate,
)
