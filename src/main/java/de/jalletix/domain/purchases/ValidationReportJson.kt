/*
 * Converts a ValidationReport to a JSON string and back by copying it field by field through the
 * serializable DTOs. Severity is stored as its enum constant name, so encode and decode match only
 * while those names stay the same.
 */
package de.jalletix.domain.purchases

import de.jalletix.einvoice.Severity
import de.jalletix.einvoice.ValidationIssue
import de.jalletix.einvoice.ValidationReport

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Serialisiert [ValidationReport] als JSON (über [ValidationReportDto] und [ValidationIssueDto]). */
object ValidationReportJson {

    /**
     * Unknown keys in incoming JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(report: ValidationReport): String = json.encodeToString(
        ValidationReportDto(
            issues = report.issues.map {
                ValidationIssueDto(
                    field = it.field,
                    problem = it.problem,
                    correction = it.correction,
                    severity = it.severity.name,
                    rule = it.rule,
                )
            },
            validatorVersion = report.validatorVersion,
        ),
    )

    fun decode(value: String): ValidationReport {
        // Throws on malformed JSON or when required fields are missing.
        val dto = json.decodeFromString<ValidationReportDto>(value)
        return ValidationReport(
            issues = dto.issues.map {
                // Severity.valueOf throws IllegalArgumentException for a name that matches no
                // constant, which aborts the whole decode.
                ValidationIssue(
                    field = it.field,
                    problem = it.problem,
                    correction = it.correction,
                    severity = Severity.valueOf(it.severity),
                    rule = it.rule,
                )
            },
            validatorVersion = dto.validatorVersion,
        )
    }
}
