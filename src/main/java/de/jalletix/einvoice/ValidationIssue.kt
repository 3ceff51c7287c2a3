package de.jalletix.einvoice

/**
 * A single data-quality finding (field · problem · correction hint).
 *
 * @property field the affected field
 * @property severity only ERROR makes a [ValidationReport] invalid
 */
data class ValidationIssue(
    val field: String,
    val problem: String,
    val correction: String,
    val severity: Severity,
    val rule: String? = null
)
