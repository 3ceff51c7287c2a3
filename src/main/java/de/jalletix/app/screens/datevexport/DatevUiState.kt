package de.jalletix.app.screens.datevexport

import de.jalletix.core.error.AppError
import de.jalletix.domain.datevexport.DatevExportOptions
import de.jalletix.domain.datevexport.DatevExportResult
import de.jalletix.domain.datevexport.DatevPeriod
import de.jalletix.domain.datevexport.DatevPreview

/**
 * Defaults describe the state before load() runs: loading is true, so canExport stays false.
 */
data class DatevUiState(
    val loading: Boolean = true,
    val periods: List<DatevPeriod> = emptyList(),
    val period: DatevPeriod? = null,
    val chartOfAccounts: String = "",
    val consultantNumber: String = "",
    val clientNumber: String = "",
    val options: DatevExportOptions = DatevExportOptions(),
    val preview: DatevPreview? = null,
    /** Whether the booking list is expanded. */
    val listOpen: Boolean = false,
    /** Set once the package was written. */
    val result: DatevExportResult? = null,
    val error: AppError? = null,
) {
    /**
     * Derived from result, so it stays true until load() resets result to null.
     */
    val done: Boolean get() = result != null

    /**
     * Consultant or client number is blank. This does not block the export.
     */
    val missingAdviserData: Boolean
        get() = consultantNumber.isBlank() || clientNumber.isBlank()

    /** Export is allowed once loaded, with a preview that permits it, and only once. */
    val canExport: Boolean
        get() = !loading && preview?.canExport == true && result == null
}
