package de.jalletix.domain.banking

import de.jalletix.core.error.AppError

/**
 * Unchecked exception carrying a user-facing [error]; its message is the error's `what`.
 */
internal class MatchAbort(val error: AppError) : RuntimeException(error.what)
