package de.jalletix.app.screens.dashboard

import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.reporting.DashboardTaskKind

/** Copy table for the dashboard. */
interface DashboardStringsSpec {
    /** Weekday names. */
    val weekdays: List<String>

    /** Month names. */
    val months: List<String>

    // Greeting pool, by time of day.
    val greetingMorning: String
    val greetingDay: String
    val greetingEvening: String

    // Quick actions + KPIs.
    val importStatement: String
    val newInvoice: String
    /**
     * Months arrive as already formatted text, while the result KPI takes a plain year number.
     */
    fun revenueKpi(month: String): String
    fun expensesKpi(month: String): String
    fun resultKpi(year: Int): String
    val receivablesKpi: String
    /** Comparison label against the given month. */
    fun versusMonth(month: String): String

    // Shared.
    val eur: String
    val overdueNote: String
    /**
     * Both ends are preformatted text, not years.
     */
    fun yearRangeNote(from: String, to: String): String

    // Performance chart.
    /** Chart heading for the given granularity and year. */
    fun chartTitle(granularity: ChartGranularity, year: Int, firstYear: Int): String
    val revenueLegend: String
    val expensesLegend: String
    val granularityMonth: String
    val granularityQuarter: String
    val granularityYear: String
    val tooltipRevenue: String
    val tooltipExpenses: String

    // To-dos.
    val tasksTitle: String
    /** Count of open tasks. */
    fun tasksOpen(count: Long): String
    val tasksAllDone: String
    /**
     * Labels dispatch on DashboardTaskKind; taskSub's subject and date may be null, so
     * implementations must cope with either missing.
     */
    fun taskLabel(kind: DashboardTaskKind): String
    /** Subject line for a task. */
    fun taskSub(kind: DashboardTaskKind, subject: String?, extra: Long, date: String?): String

    // VAT prepare.
    /** VAT card title for the given period. */
    fun vatTitle(period: String): String
    fun vatDue(date: String): String
    val vatPrepared: String
    val vatExported: String
    val vatOutput: String
    val vatInput: String
    val vatPayable: String
    val vatRefund: String
    val vatPrepare: String
    val vatNotRequired: String

    // Receivables aging.
    val agingTitle: String
    /** Open-amount line for the aging card. */
    fun agingOpen(amount: String): String
    /**
     * Needs a label for every AgingBucket value.
     */
    fun agingBucket(bucket: AgingBucket): String

    // Bank balance.
    val bankTitle: String
    val bankNone: String
    val bankTotal: String
    val bankLastImport: String
    val bankNoImport: String
    val bankUnmatched: String
    /** Count of unmatched transactions. */
    fun bankUnmatchedCount(count: Long): String

    val loadError: String
}
