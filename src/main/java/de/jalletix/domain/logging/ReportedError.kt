package de.jalletix.domain.logging

import de.jalletix.core.error.AppError

/**
 * A reported error: the classified [AppError], an optional [technical] detail string and an id.
 */
data class ReportedError(
    val error: AppError,
    val technical: String?,
    val id: Long,
)
