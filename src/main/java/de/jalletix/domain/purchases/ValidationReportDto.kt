/*
 * Serializable form of a validation report: its issues and validator version.
 */
package de.jalletix.domain.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class ValidationReportDto(
    val issues: List<ValidationIssueDto>,
    val validatorVersion: String,
)
