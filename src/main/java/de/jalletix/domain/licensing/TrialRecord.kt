/*
 * Pairs the trial's start date with its count of finalized invoices.
 */
package de.jalletix.domain.licensing

import kotlinx.datetime.LocalDate

data class TrialRecord(val startedOn: LocalDate, val finalizedInvoices: Int)
