/*
 * Reads the backup fields of the open company's settings row, filling in defaults when no row
 * exists. It validates edited values and writes them back in one upsert that also carries over the
 * row's non-backup columns, then calls session.refresh(). The integrity check and archive folder
 * both take the database driver or paths from the same open session.
 */
package de.jalletix.domain.settings

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.data.driver.IntegrityCheck
import de.jalletix.data.driver.IntegrityReport
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.session.CompanySession
import java.io.File

/**
 * Maintains the backup settings kept on `company_settings`: loads them, validates and stores
 * them, and offers the integrity check and the company's archive folder.
 */
class BackupSettingsService(
    private val session: CompanySession,
    private val clock: AppClock,
) {

    /** The effective backup settings, defaulting when the company has no settings row yet. */
    fun load(): BackupSettings {
        // With no settings row, the defaults are onClose true, interval "DAILY", an empty folder
        // and retention 14.
        val open = session.requireOpen()
        val settings = CompanySettingsRepository.getSettings(open.database, open.companyId)
        return BackupSettings(
            onClose = settings?.backup_on_close ?: true,
            interval = settings?.backup_interval ?: "DAILY",
            folder = settings?.backup_folder ?: "",
            retention = (settings?.backup_retention_count ?: 14L).toInt(),
        )
    }

    /** Persists [new]. Validates the interval, the retention count and the target folder. */
    fun save(new: BackupSettings): Outcome<Unit> {
        // Checks run in order: interval, then retention, then folder. The first failure returns
        // before anything is written.
        if (new.interval !in INTERVALS) {
            return fail("Unbekanntes Sicherungsintervall.")
        }
        // The range is inclusive, so 1 and 365 pass while 0 and 366 fail.
        if (new.retention !in 1..365) {
            return fail("Die Aufbewahrung muss zwischen 1 und 365 Sicherungen liegen.")
        }
        // The folder is trimmed before use. A blank value skips the folder checks and is stored as
        // null.
        val folder = new.folder.trim()
        if (folder.isNotEmpty()) {
            val dir = File(folder)
            if (!dir.isDirectory) {
                // A mkdirs call that throws counts the same as one that returns false.
                if (!runCatching { dir.mkdirs() }.getOrDefault(false)) {
                    return fail("Der Zielordner existiert nicht und konnte nicht angelegt werden.")
                }
            }
            // Write access is checked even for a folder just created.
            if (!dir.canWrite()) {
                return fail("In den Zielordner kann nicht geschrieben werden.")
            }
        }

        val open = session.requireOpen()
        // The current row is read so that fiscal year, UStVA interval and language keep their
        // stored values, or get defaults when no row exists.
        val current = CompanySettingsRepository.getSettings(open.database, open.companyId)
        CompanySettingsRepository.upsertSettings(
            db = open.database,
            companyId = open.companyId,
            fiscalYearStartMonth = current?.fiscal_year_start_month ?: 1,
            ustvaInterval = current?.ustva_interval ?: "MONTHLY",
            backupOnClose = new.onClose,
            backupInterval = new.interval,
            backupFolder = folder.ifBlank { null },
            backupRetentionCount = new.retention.toLong(),
            language = current?.language ?: "de",
            now = clock.now(),
        )
        session.refresh()
        return Outcome.success(Unit)
    }

    /** Runs the integrity check on the open company DB. */
    fun integrityCheck(): IntegrityReport {
        // When the open session has no driver, error throws IllegalStateException.
        val driver = session.requireOpen().driver ?: error("no driver")
        return IntegrityCheck.run(driver)
    }

    /**
     * The Firmenarchiv folder — the company's local directory.
     */
    fun archiveFolder(): File {
        val open = session.requireOpen()
        return open.paths.companyDir(open.companyId)
    }

    /**
     * Every validation failure shares the same headline and hint, and only the reason differs.
     */
    private fun fail(why: String): Outcome<Unit> = Outcome.failure(
        AppError(
            "Die Einstellungen wurden nicht gespeichert.",
            why,
            "Bitte die Eingaben prüfen.",
            false,
        ),
    )

    companion object {
        val INTERVALS = listOf("DAILY", "WEEKLY", "OFF")
    }
}
