/*
 * Immutable holder that groups a list of periods, one selected period, the chart and number
 * strings, and the export content options.
 */
package de.jalletix.domain.datevexport

data class DatevDialogDefaults(
    val periods: List<DatevPeriod>,
    val selected: DatevPeriod,
    val chartOfAccounts: String,
    val consultantNumber: String,
    val clientNumber: String,
    val options: DatevExportOptions,
)
