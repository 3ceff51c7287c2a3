package de.jalletix.domain.audit

/**
 * One page of the audit log for display, plus the whole log's total entry count so a
 * page-number pager can be rendered without loading every entry.
 */
data class AuditPage(
    val rows: List<AuditRow>,
    val total: Long,
    val page: Int,
    val pageSize: Int,
) {
    /** At least 1, even for an empty log. */
    val pageCount: Int
        get() = (((total + pageSize - 1) / pageSize).toInt()).coerceAtLeast(1)
}
