package de.jalletix.domain.mail

/** Startet einen Prozess für einen [LaunchCommand]. */
fun interface ProcessRunner {
    /** [capture] legt fest, ob die Ausgabe in [ProcessOutcome] gesammelt wird. */
    fun run(command: LaunchCommand, capture: Boolean): ProcessOutcome
}
