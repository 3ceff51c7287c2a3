/*
 * Ties one EÜR line item's side, key, label, optional kz and date to its ReportEntryRef.
 */
package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

data class EurItem(val side: EurSide, val key: String, val label: String, val kz: String?, val date: LocalDate, val ref: ReportEntryRef) {
    /**
     * Read from ref on each access, so the amount always matches the referenced entry.
     */
    val cents: Long get() = ref.cents
}
