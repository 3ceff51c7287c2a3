/*
 * Result of an integrity run; ok holds when no issues were found.
 */
package de.jalletix.domain.documents

data class IntegrityCheckResult(
    val checkedCount: Int,
    val issues: List<IntegrityIssue>,
) {
    val ok: Boolean get() = issues.isEmpty()
}
