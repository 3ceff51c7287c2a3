package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

/** One entry in the dashboard's to-do list — a count of items needing attention. */
data class DashboardTask(
    val kind: DashboardTaskKind,
    val count: Long,
    /** Optional subject of the task; `null` when not applicable. */
    val subject: String? = null,
    /** Secondary count. */
    val extra: Long = 0L,
    /** Related date, `null` when not applicable. */
    val date: LocalDate? = null
)
