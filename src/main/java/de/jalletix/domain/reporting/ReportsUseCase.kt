/*
 * Acts as a facade that computes reports for the session's company and turns them into files. Each
 * report method hands the session's database and company id, plus the caller's range, to
 * EurReportService or ManagementReports. The export methods take a finished report and build a
 * ReportExport. The write method then passes that export to ReportFileWriter. The intended order
 * is compute, then export, then write.
 */
package de.jalletix.domain.reporting

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.tax.DateRange
import java.io.File
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Use-Case-Fassade für die Auswertungen und deren Exporte.
 * Der Zeitraum wird vom Aufrufer vorgegeben.
 */
class ReportsUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {
    /** Heutiges Datum in der Systemzeitzone. */
    fun today(): LocalDate = clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /**
     * This is rebuilt on every export call, so the company name and date come from the session and
     * clock at export time, not from when the report was computed.
     */
    fun context(): ReportContext =
        ReportContext(session.requireOpen().company.name, today())

    fun eur(range: DateRange): EurReport =
        EurReportService.report(session.requireDb(), session.requireCompanyId(), range)

    /**
     * If no filter is given, a RevenueFilter with customerId and taxTypeKey both null is passed
     * through.
     */
    fun revenue(range: DateRange, filter: RevenueFilter = RevenueFilter()): RevenueReport =
        ManagementReports.revenue(session.requireDb(), session.requireCompanyId(), range, filter)

    fun expenses(range: DateRange): ExpenseReport =
        ManagementReports.expenses(session.requireDb(), session.requireCompanyId(), range)

    fun profit(range: DateRange): ProfitReport =
        ManagementReports.profit(session.requireDb(), session.requireCompanyId(), range)

    fun cashflow(range: DateRange): CashflowReport =
        ManagementReports.cashflow(session.requireDb(), session.requireCompanyId(), range)

    fun customers(range: DateRange): CustomerRanking =
        ManagementReports.customers(session.requireDb(), session.requireCompanyId(), range)

    /**
     * These do not query again; they only format the given report with a fresh context.
     */
    fun eurExport(report: EurReport): ReportExport = ReportExports.eur(report, context())
    fun revenueExport(report: RevenueReport): ReportExport = ReportExports.revenue(report, context())
    fun expensesExport(report: ExpenseReport): ReportExport = ReportExports.expenses(report, context())
    fun profitExport(report: ProfitReport): ReportExport = ReportExports.profit(report, context())
    fun cashflowExport(report: CashflowReport): ReportExport = ReportExports.cashflow(report, context())
    fun customersExport(report: CustomerRanking): ReportExport = ReportExports.customers(report, context())

    /**
     * Delegates entirely, so the result or failure comes from ReportFileWriter wrapped in an
     * Outcome.
     */
    fun write(
        export: ReportExport,
        format: ReportFileFormat,
        target: File,
    ): Outcome<File> = ReportFileWriter.write(export, format, target)
}
