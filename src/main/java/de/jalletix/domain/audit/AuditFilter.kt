package de.jalletix.domain.audit

import kotlinx.datetime.LocalDate

/** Filterkriterien für das Wertänderungsprotokoll (alle optional, kombinierbar). */
data class AuditFilter(
    val entityType: String? = null,
    val operation: String? = null,
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    val text: String? = null,
)
