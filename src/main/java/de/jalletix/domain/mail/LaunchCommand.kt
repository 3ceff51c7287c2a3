package de.jalletix.domain.mail

/**
 * Ein fertiger Startbefehl für den System-Mailer: die Argumente, die Wartezeit und ob
 * ein danach noch laufender Prozess als Erfolg gilt ([stillRunningIsSuccess]).
 */
data class LaunchCommand(
    val argv: List<String>,
    /** Wartezeit in Millisekunden. */
    val waitMillis: Long,
    val stillRunningIsSuccess: Boolean,
)
