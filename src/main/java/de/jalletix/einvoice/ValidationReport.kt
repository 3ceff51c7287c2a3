package de.jalletix.einvoice

/**
 * Result of one validation run.
 */
data class ValidationReport(
    val issues: List<ValidationIssue>,
    val validatorVersion: String
) {
    /** True when there are no ERROR-level findings. */
    fun isValid(): Boolean = issues.none { it.severity == Severity.ERROR }
}
