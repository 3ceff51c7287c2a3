package de.jalletix.model.datev

/**
 * One problem found during DATEV validation: `what` describes the problem, `why` the rule it
 * violates and `action` how to fix it.
 */
data class DatevIssue(
    val code: String,
    val severity: DatevIssueSeverity,
    val what: String,
    val why: String,
    val action: String,
    val entryId: String? = null,
    val reference: String? = null,
)
