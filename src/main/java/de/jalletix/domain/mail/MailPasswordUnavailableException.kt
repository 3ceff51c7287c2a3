package de.jalletix.domain.mail

/**
 * Wird geworfen, wenn das E-Mail-Passwort nicht aus dem Schlüsselbund gelesen
 * werden kann.
 */
class MailPasswordUnavailableException(cause: Throwable? = null) : RuntimeException(
    "JalleTix darf das E-Mail-Passwort nicht aus dem Schlüsselbund lesen. " +
        "Bitte die Abfrage des Schlüsselbunds mit „Immer erlauben“ bestätigen " +
        "und es erneut versuchen.",
    cause,
)
