package de.jalletix.app.screens.mail

import de.jalletix.domain.mail.MailApp

/** Ergebnis des Absendens. */
sealed interface SendResult {
    /** Direkt gesendet. */
    data class Sent(val recipients: List<String>, val markedSent: Boolean) : SendResult

    /** Entwurf in externer Mail-App geöffnet. */
    data class OpenedInMailApp(val app: MailApp, val message: String, val canMarkSent: Boolean, val marked: Boolean = false) :
        SendResult
}
