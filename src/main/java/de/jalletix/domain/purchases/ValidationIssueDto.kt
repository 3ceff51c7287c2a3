package de.jalletix.domain.purchases

import kotlinx.serialization.Serializable

/**
 * Rule becomes null when absent from decoded input.
 */
@Serializable
internal data class ValidationIssueDto(
    val field: String,
    val problem: String,
    val correction: String,
    val severity: String,
    val rule: String? = null,
)
