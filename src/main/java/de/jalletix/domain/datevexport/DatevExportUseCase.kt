/*
 * Builds a DATEV export for the company currently open in the session, and supplies the defaults
 * and preview for the export dialog. Each call creates a new DatevExportService from that
 * company's database, id and master data. Export runs in a fixed order: prepare, stop on the first
 * ERROR issue, assemble the ZIP, write the file, then append an audit entry. Any exception in a
 * step becomes an Outcome.failure with an AppError built by failure(), so later steps never run.
 */
package de.jalletix.domain.datevexport


import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.hashing.Sha256
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.session.CompanySession
import de.jalletix.model.datev.DatevIssueSeverity

import java.io.File

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Aufrufschicht der DATEV-Oberfläche. Erstellt je Aufruf einen
 * [DatevExportService] gegen den derzeit geöffneten Mandanten und
 * führt den Export mit Audit-Eintrag aus.
 */
class DatevExportUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock
) {
    /**
     * Turns the clock's instant into local time using the machine's default time zone, so period
     * dates depend on that zone.
     */
    private fun now(): LocalDateTime = clock.now().toLocalDateTime(TimeZone.currentSystemDefault())
    fun today(): LocalDate = now().date

    /**
     * Reads the open company again on every call. Missing consultant or client numbers become
     * empty strings, and the fiscal year starts in month 1 when the settings or that field are
     * null.
     */
    fun service(): DatevExportService {
        val open = session.requireOpen()
        return DatevExportService(
            db = open.database,
            companyId = open.companyId,
            info = DatevCompanyInfo(
                companyName = open.company.name,
                chartOfAccounts = open.company.chart_of_accounts,
                consultantNumber = open.company.datev_consultant_number.orEmpty(),
                clientNumber = open.company.datev_client_number.orEmpty(),
                fiscalYearStartMonth = open.settings?.fiscal_year_start_month?.toInt() ?: 1
            )
        )
    }

    /** Zeiträume, Standardauswahl und Mandanteninformationen für den Dialog. */
    fun defaults(): DatevDialogDefaults {
        val open = session.requireOpen()
        val today = today()
        // Month.ordinal starts at 0, so August (ordinal 7) gives 7 / 3 + 1 = 3.
        val quarter = today.month.ordinal / 3 + 1
        // The four quarters come first and the full year last, so index quarter - 1 selects the
        // current quarter and never the year.
        val periods = (1..4).map { DatevPeriod.quarter(today.year, it) } + DatevPeriod.year(today.year)
        return DatevDialogDefaults(
            periods = periods,
            selected = periods[quarter - 1],
            chartOfAccounts = open.company.chart_of_accounts,
            consultantNumber = open.company.datev_consultant_number.orEmpty(),
            clientNumber = open.company.datev_client_number.orEmpty(),
            options = DatevExportOptions()
        )
    }

    /** Vorschau des Exports für den gewählten Zeitraum. */
    fun preview(period: DatevPeriod, options: DatevExportOptions): DatevPreview {
        val service = service()
        // Prepares with the current time only to build the preview. No file or audit entry is
        // written.
        return service.preview(service.prepare(period, options, now()))
    }

    /**
     * Erstellt den Export mit Audit-Eintrag. Liegt ein Hinweis mit
     * Schweregrad ERROR vor, wird **keine** Datei erzeugt.
     */
    fun export(
        period: DatevPeriod,
        options: DatevExportOptions,
        targetDir: File? = null,
        profile: String = "local"
    ): Outcome<DatevExportResult> {
        val open = session.requireOpen()
        val service = service()
        // Captured once so that preparation and assembly share the same timestamp.
        val exportedAtLocal = now()

        val prepared = try {
            service.prepare(period, options, exportedAtLocal)
        } catch (error: Exception) {
            return Outcome.failure(
                failure(
                    "Der Export konnte nicht vorbereitet werden.",
                    "Beim Lesen der Buchungen ist ein Fehler aufgetreten.",
                    "Versuchen Sie es erneut. Ihre Buchungen sind unverändert.",
                    error
                )
            )
        }
        // Only the first ERROR issue is reported. Issues of other severities pass through into the
        // metadata count and the result.
        prepared.issues.firstOrNull { it.severity == DatevIssueSeverity.ERROR }?.let { issue ->
            return Outcome.failure(
                AppError(
                    "Der Export wurde nicht erstellt: ${issue.what}",
                    issue.why,
                    issue.action,
                    false,
                    issue.code
                )
            )
        }

        val fileName = service.packageFileName(period)
        val (zip, included) = try {
            service.assemble(prepared, exportedAtLocal.date, exportedAtLocal)
        } catch (error: Exception) {
            return Outcome.failure(
                failure(
                    "Das Exportpaket konnte nicht erstellt werden.",
                    "Beim Zusammenstellen der Dateien ist ein Fehler aufgetreten.",
                    "Versuchen Sie es erneut.",
                    error
                )
            )
        }

        // With no target folder given, the company's own exports folder is used.
        val dir = targetDir ?: open.paths.exportsDir(open.companyId)
        val targetFile = File(dir, fileName)
        try {
            // If the folder cannot be created, writeBytes throws and the catch below reports it.
            // An existing file with the same name is overwritten.
            dir.mkdirs()
            targetFile.writeBytes(zip)
        } catch (error: Exception) {
            return Outcome.failure(
                failure(
                    "Das Exportpaket konnte nicht gespeichert werden.",
                    "Der Zielordner ist nicht beschreibbar oder die Datei ist in einem anderen Programm geöffnet.",
                    "Wählen Sie einen anderen Ordner und versuchen Sie es erneut.",
                    error
                )
            )
        }

        // Der Audit-Eintrag wird erst nach dem Schreiben der Datei angelegt.
        // Scheitert nur das Mitschreiben, ist die Datei bereits vorhanden.
        try {
            // The audit entry stores a new id and the SHA-256 of the exact ZIP bytes written, so
            // the entry can be matched to the file.
            open.transactionRunner.runAtomic<Any>(open.database) {
                AuditLog.append(
                    db = open.database,
                    companyId = open.companyId,
                    profile = profile,
                    entityType = "DATEV_EXPORT",
                    entityId = IdGenerator.newId(),
                    operation = AuditOperation.DATEV_EXPORT,
                    now = clock.now(),
                    newStateHash = Sha256.hashHex(zip),
                    metadataJson = buildString {
                        // At this point no ERROR issue remains, so "warnings" counts every issue
                        // of the other severities.
                        append("{\"period\":\"").append(period.label)
                        append("\",\"from\":\"").append(period.from)
                        append("\",\"to\":\"").append(period.to)
                        append("\",\"bookings\":").append(prepared.bookings.size)
                        append(",\"documents\":").append(included.size)
                        append(",\"masterData\":").append(options.masterData)
                        append(",\"documentLinks\":").append(options.documentLinks)
                        append(",\"warnings\":").append(prepared.issues.size)
                        append('}')
                    }
                )
            }
        } catch (error: Exception) {
            // dataSaved is true because the file already exists, even though the audit entry
            // failed.
            return Outcome.failure(
                failure(
                    "Der Export wurde erstellt, konnte aber nicht im Protokoll vermerkt werden.",
                    "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.",
                    "Erstellen Sie den Export erneut.",
                    error,
                    true
                )
            )
        }

        // The document count comes from the list returned by assemble, not from the prepared data.
        return Outcome.success(
            DatevExportResult(
                file = targetFile,
                fileName = fileName,
                bookingCount = prepared.bookings.size,
                documentCount = included.size,
                includesMasterData = options.masterData,
                issues = prepared.issues
            )
        )
    }

    /**
     * Builds an AppError whose code is the exception's simple class name, which is null for
     * anonymous classes.
     */
    private fun failure(
        what: String,
        why: String,
        action: String,
        error: Exception,
        dataSaved: Boolean = false
    ): AppError = AppError(what, why, action, dataSaved, error::class.simpleName)
}
