/*
 * Bundles the data for one DATEV export overview in an immutable record; it does no computing or
 * checking, so counts, totals and lists are taken exactly as passed in.
 */
package de.jalletix.domain.datevexport

import de.jalletix.model.datev.DatevIssue
import kotlinx.datetime.LocalDate

/**
 * The money total is kept in whole cents as a Long, and packageFiles keeps its entries as ordered
 * string pairs.
 */
data class DatevOverviewInput(
    val companyName: String,
    val createdOn: LocalDate,
    val period: DatevPeriod,
    val chartCode: String,
    val consultantNumber: String,
    val clientNumber: String,
    val fileName: String,
    val bookingCount: Int,
    val entryCount: Int,
    val totalCents: Long,
    val accountCount: Int,
    val customerCount: Int,
    val supplierCount: Int,
    val documentCount: Int,
    val missingDocuments: Int,
    val options: DatevExportOptions,
    val packageFiles: List<Pair<String, String>>,
    val issues: List<DatevIssue>,
)
