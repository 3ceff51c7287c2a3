package de.jalletix.einvoice

/**
 * Thrown when e-invoice validation finds errors; the message lists every
 * ERROR-level finding.
 */
class EInvoiceValidationException(
    val report: ValidationReport
) : Exception(
    "E-invoice validation failed with ${report.issues.count { it.severity == Severity.ERROR }} " +
        "error(s): ${report.issues.filter { it.severity == Severity.ERROR }
            .joinToString("; ") { "${it.rule ?: it.field}: ${it.problem}" }}"
)
