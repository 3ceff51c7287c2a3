package de.jalletix.domain.sales

import kotlinx.datetime.LocalDate

/**
 * Filter + sort for one list page. Status filtering uses the effective status; [today]
 * feeds its overdue rule. [statusIn] keeps only its members, [statusNotIn] excludes its
 * members; `null` means no such filter.
 *
 * [year] is the year selector: `null` = no year filter.
 */
data class SalesListQuery(
    val kind: SalesListKind,
    val today: LocalDate,
    val year: Int? = null,
    val statusIn: Set<SalesDocStatus>? = null,
    val statusNotIn: Set<SalesDocStatus>? = null,
    val sort: SalesListSortKey = SalesListSortKey.ISSUE_DATE,
    val ascending: Boolean = false,
)
