package de.jalletix.domain.datevexport

import de.jalletix.model.datev.DatevBooking
import de.jalletix.model.datev.DatevIssue

/** Ergebnis der Abbildung: Buchungszeilen, Hinweise und die verwendeten Stammdaten. */
data class DatevMapping(
    val bookings: List<DatevBooking>,
    val issues: List<DatevIssue>,
    val usedCustomerIds: Set<String>,
    val usedSupplierIds: Set<String>,
    val entrySources: Map<String, Pair<String?, String?>>
)
