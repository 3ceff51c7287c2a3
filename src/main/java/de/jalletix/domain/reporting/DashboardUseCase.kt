package de.jalletix.domain.reporting

import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.session.CompanySession
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Assembles the Dashboard payload the UI shows.
 *
 * "Today" is taken from the injectable [AppClock] and converted in the device time zone, so a test
 * can pin the instant and get a deterministic result.
 */
class DashboardUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock
) {
    /** Today in the device time zone. */
    fun today(): LocalDate =
        clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /** Hour of day (0–23) in the device time zone. */
    fun hourOfDay(): Int =
        clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).hour

    /** First given name of the owner contact person, `null` when none is set. */
    fun ownerFirstName(): String? =
        session.requireOpen().company.owner_contact_person
            ?.trim()
            ?.substringBefore(' ')
            ?.takeIf { it.isNotBlank() }

    /** Synchronous dashboard data; runs on the caller's thread. */
    fun load(): DashboardData = DashboardService.load(session.requireDb(), session.requireCompanyId(), today())

    /** The buckets behind the dashboard chart for the chosen [granularity]. */
    fun chart(granularity: ChartGranularity): List<ChartBucket> =
        DashboardService.chart(session.requireDb(), session.requireCompanyId(), today(), granularity)

    /** The analysis dataset for [period], with the prior-period comparison when [compare] is set. */
    fun analysis(period: AnalysisPeriod, compare: Boolean = true): AnalysisData =
        AnalysisService.load(session.requireDb(), session.requireCompanyId(), today(), period, compare)
}
