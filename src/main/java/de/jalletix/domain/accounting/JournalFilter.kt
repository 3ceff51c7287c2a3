package de.jalletix.domain.accounting

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/**
 * Filterkriterien für die Buchungsliste. Alle Felder sind optional;
 * `null` = keine Einschränkung.
 */
data class JournalFilter(
    /** Belegdatum von. */
    val fromDate: LocalDate? = null,
    val toDate: LocalDate? = null,
    val status: String? = null,
    val reviewedOnly: Boolean? = null,
    val accountId: String? = null,
    val taxCodeId: String? = null,
    val partnerType: PartnerType? = null,
    val partnerId: String? = null,
    /** Suchbegriff über beleg-seitige Felder. */
    val documentQuery: String? = null,
    val minAmount: Money? = null,
    val maxAmount: Money? = null,
) {
    /**
     * Relies on data-class equality with an all-default instance, so any non-null field makes the
     * filter non-empty, including reviewedOnly = false or an empty documentQuery.
     */
    val isEmpty: Boolean get() = this == JournalFilter()
}
