package de.jalletix.domain.mail

import de.jalletix.core.error.AppError

/** Ob ein direkter Versand möglich ist, und warum nicht. */
data class DirectSendStatus(
    val available: Boolean,
    /** Der Grund, falls der Versand nicht möglich ist. */
    val problem: AppError? = null,
)
