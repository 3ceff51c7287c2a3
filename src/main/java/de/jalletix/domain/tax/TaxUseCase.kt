/*
 * Gives the UI one entry point for VAT return work on the company open in the session: choosing
 * periods, computing a period's view, preparing it, and writing exports. view is the core path: it
 * computes the report, runs pre-checks over the report's range and reads the period status.
 * prepare and exportUstva compute a view, do their database step, then call view again, so the
 * returned view shows the new status. Their database steps run inside guarded, which turns any
 * exception into a Failure with a fixed message.
 */
package de.jalletix.domain.tax

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.reporting.ReportContext
import de.jalletix.domain.reporting.ReportExport
import de.jalletix.domain.reporting.ReportExports
import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportFileWriter
import de.jalletix.domain.session.CompanySession
import java.io.File
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * UI-tauglicher Zugang zu UStVA, VAT-Overview und Freigabe.
 */
class TaxUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {
    /**
     * The date depends on the machine's time zone, so 23:30 UTC is already the next day under
     * Central European Time.
     */
    fun today(): LocalDate = clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /** Finanzamt (leer wird zu null) + Kontenrahmen der offenen Firma. */
    fun companyInfo(): TaxCompanyInfo {
        val company = session.requireOpen().company
        // isNotBlank also drops whitespace-only values, so "  " yields null as well.
        return TaxCompanyInfo(
            taxOffice = company.tax_office?.takeIf { it.isNotBlank() },
            chartOfAccounts = company.chart_of_accounts,
        )
    }

    /** Wählbare Zeiträume. */
    fun choices(): List<TaxPeriodKey> = TaxPeriodKey.choicesFor(today())

    /** Vorab-ausgewählt: der Meldezeitraum, der das heutige Datum enthält. */
    fun defaultPeriod(): TaxPeriodKey {
        val interval = UstvaInterval.parse(session.requireOpen().settings?.ustva_interval)
        return TaxPeriodKey.filingPeriodContaining(today(), interval)
    }

    /** UStVA + Vorprüfungen + Freigabestatus. */
    fun view(key: TaxPeriodKey, basis: VatBasis? = null): TaxView {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val report = UstvaCalculator.compute(db, companyId, key, basis)
        return TaxView(
            report = report,
            checks = TaxPreChecks.run(db, companyId, report.range),
            status = TaxPeriodService.status(db, companyId, key),
        )
    }

    fun overview(year: Int, type: TaxPeriodType, basis: VatBasis? = null): VatOverview =
        VatOverviewService.overview(session.requireDb(), session.requireCompanyId(), year, type, basis)

    /** Berechnet neu und bereitet den Zeitraum über [TaxPeriodService] vor. */
    fun prepare(
        key: TaxPeriodKey,
        basis: VatBasis? = null,
        profile: String = "local",
    ): Outcome<TaxView> = guarded {
        // Because this view call sits inside guarded, a calculation error also surfaces as the
        // "could not be saved" failure.
        val current = view(key, basis)
        TaxPeriodService.prepare(
            db = session.requireDb(),
            companyId = session.requireCompanyId(),
            profile = profile,
            report = current.report,
            checks = current.checks,
            now = clock.now(),
        )
        // This second view reads the status that prepare has just written.
        view(key, basis)
    }

    fun ustvaExport(view: TaxView, status: TaxPeriodStatus = view.status): ReportExport =
        ReportExports.ustva(view.report, view.checks, status, context())

    fun overviewExport(overview: VatOverview): ReportExport =
        ReportExports.vatOverview(overview, context())

    /**
     * Schreibt den Export und markiert den Zeitraum danach als exportiert.
     */
    fun exportUstva(
        key: TaxPeriodKey,
        format: ReportFileFormat,
        target: File,
        basis: VatBasis? = null,
        profile: String = "local",
    ): Outcome<TaxView> {
        val current = view(key, basis)
        // The file is rendered with status EXPORTED before the period is marked, so the export
        // already shows that status.
        val written = ReportFileWriter.write(
            ustvaExport(current, TaxPeriodStatus.EXPORTED), format, target,
        )
        // When writing fails, the period stays unmarked and the writer's failure is returned. The
        // view call above is outside guarded, so its exceptions propagate to the caller.
        if (written is Outcome.Failure) return written
        return guarded {
            TaxPeriodService.markExported(
                db = session.requireDb(),
                companyId = session.requireCompanyId(),
                profile = profile,
                report = current.report,
                checks = current.checks,
                format = format.name,
                now = clock.now(),
            )
            view(key, basis)
        }
    }

    /**
     * This path writes only the file and leaves period state unchanged.
     */
    fun exportOverview(overview: VatOverview, format: ReportFileFormat, target: File): Outcome<File> =
        ReportFileWriter.write(overviewExport(overview), format, target)

    private fun context() = ReportContext(
        companyName = session.requireOpen().company.name,
        createdOn = today(),
    )

    /**
     * Only Exception subclasses are caught. The code is the exception's simple class name, which
     * is null for anonymous classes.
     */
    private fun <T> guarded(block: () -> T): Outcome<T> = try {
        Outcome.success(block())
    } catch (error: Exception) {
        Outcome.failure(
            AppError(
                what = "Der Zeitraum konnte nicht gespeichert werden.",
                why = "Beim Schreiben in die Datenbank ist ein Fehler aufgetreten.",
                action = "Versuchen Sie es erneut. Ihre Buchungen sind unverändert.",
                dataSaved = false,
                code = error::class.simpleName,
            ),
        )
    }
}
