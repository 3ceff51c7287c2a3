/*
 * Holds a process exit code, which may be null, and output text that defaults to empty.
 */
package de.jalletix.domain.mail

data class ProcessOutcome(
    val exitCode: Int?,
    val stdout: String = "",
    val stderr: String = "",
)
