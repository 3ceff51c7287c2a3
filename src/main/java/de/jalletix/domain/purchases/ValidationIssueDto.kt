package de.jalletix.domain.purchases

import kotlinx.serialization.Serializable

/**
 * Only usable within this file; rule becomes null when absent from decoded input.
 */
@Serializable
private data class ValidationIssueDto(
    val field: String,
    val problem: String,
    val correction: String,
    val severity: String,
    val rule: String? = null,
)
