package de.jalletix.domain.company

import de.jalletix.data.driver.IntegrityReport
import java.io.File

/**
 * A company database failed its integrity check.
 */
class CompanyIntegrityException(
    val workspaceId: String,
    val dbFile: File,
    val report: IntegrityReport,
    cause: Throwable? = null,
) : RuntimeException(
    "company database of workspace $workspaceId failed the integrity check: ${report.messages.firstOrNull()}",
    cause,
)
