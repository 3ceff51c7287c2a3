/*
 * Holds the journal filter inputs. Dates and amount bounds stay raw text, and the defaults mean no
 * filter is set.
 */
package de.jalletix.app.screens.accounting

import de.jalletix.domain.accounting.PartnerType

/** Filter für die Buchungsjournal-Liste. */
data class JournalFilterUiState(
    val fromDate: String = "",
    val toDate: String = "",
    val accountId: String? = null,
    val partnerType: PartnerType? = null,
    val partnerId: String? = null,
    val taxCodeId: String? = null,
    val amountMin: String = "",
    val amountMax: String = "",
    val status: String? = null,
    val onlyUnreviewed: Boolean = false,
) {
    /**
     * Uses data class equality over all fields, so changing any field from its default, e.g. only
     * onlyUnreviewed = true, makes this true.
     */
    val isActive: Boolean get() = this != JournalFilterUiState()
}
