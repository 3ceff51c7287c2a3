package de.jalletix.model.datev

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * Header metadata of a DATEV export file.
 */
data class DatevHeader(
    val version: DatevFormatVersion = DatevFormatVersion.V700,
    val createdAt: LocalDateTime,
    val origin: String = "RD",
    val exportedBy: String = "JalleTix",
    val consultantNumber: String,
    val clientNumber: String,
    val fiscalYearStart: LocalDate,
    val accountLength: Int = 4,
    val dateFrom: LocalDate,
    val dateTo: LocalDate,
    val label: String,
    val dictationCode: String = "",
    val bookingType: Int = 1,
    val accountingPurpose: Int = 0,
    val committed: Boolean = false,
    val currency: String = "EUR",
    val chartOfAccounts: String = "03",
)
