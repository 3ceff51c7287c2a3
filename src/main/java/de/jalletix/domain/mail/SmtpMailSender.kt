package de.jalletix.domain.mail

import jakarta.mail.MessagingException
import jakarta.mail.Transport

/** Führt [block] aus und schließt den Transport danach; Fehler beim Schließen werden ignoriert. */
private inline fun <R> Transport.useQuietly(block: (Transport) -> R): R = try {
    block(this)
} finally {
    // Runs even when block throws; only a MessagingException from close is swallowed.
    try {
        close()
    } catch (e: MessagingException) {
        // Schließ-Fehler überdecken nie den (ggf. erfolgreichen) Sendeversuch
    }
}
