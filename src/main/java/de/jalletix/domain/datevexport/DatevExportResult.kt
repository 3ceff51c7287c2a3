/*
 * Describes a finished DATEV export, meaning its package file, counts and issues; contentSummary
 * joins these into one line.
 */
package de.jalletix.domain.datevexport

import de.jalletix.model.datev.DatevIssue
import java.io.File

data class DatevExportResult(
    val file: File,
    val fileName: String,
    val bookingCount: Int,
    val documentCount: Int,
    val includesMasterData: Boolean,
    val issues: List<DatevIssue>
) {
    val contentSummary: String
        get() = buildList {
            add("Buchungsstapel")
            if (includesMasterData) add("Debitoren/Kreditoren")
            // Three documents give 3 Belege, and none leaves the entry out.
            if (documentCount > 0) add(if (documentCount == 1) "1 Beleg" else "$documentCount Belege")
            add("Exportübersicht (PDF)")
        }.joinToString(", ")
}
