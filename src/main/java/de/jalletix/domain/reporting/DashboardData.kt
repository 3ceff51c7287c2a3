package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

/**
 * The data of the dashboard view: KPIs, tasks, aging rows and the bank card.
 */
data class DashboardData(
    val today: LocalDate,
    val kpis: DashboardKpis,
    val tasks: List<DashboardTask>,
    val aging: List<AgingRow>,
    val bank: BankCard,
) {
    /**
     * Adds up each task's count rather than counting tasks; no tasks gives 0.
     */
    val openTaskCount: Long get() = tasks.sumOf { it.count }
}
