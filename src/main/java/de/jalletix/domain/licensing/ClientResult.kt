package de.jalletix.domain.licensing

/** Ergebnis eines Aufrufs beim Lizenzserver: eine lesbare Antwort oder keine Verbindung. */
sealed interface ClientResult {
    data class Answer(val response: LicenseServerResponse) : ClientResult
    data class Offline(val reason: String) : ClientResult
}
