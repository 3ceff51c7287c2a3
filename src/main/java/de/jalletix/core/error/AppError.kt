package de.jalletix.core.error

/**
 * Ein Fehler, der dem Nutzer in einfacher Sprache erklärt wird.
 *
 * [what] — was ist passiert, [why] — warum, [action] — was soll der Nutzer tun.
 * [dataSaved] sagt ausdrücklich, ob eingegebene Daten gespeichert sind.
 */
data class AppError(
    val what: String,
    val why: String,
    val action: String,
    val dataSaved: Boolean,
    val details: String? = null,
    /**
     * Optionaler Fehlercode für UI-Verzweigungen (z. B. Lizenz-Anzeige). Null für
     * reine Fließtext-Fehler. Stabiles Gegenstück zum Text.
     */
    val code: String? = null,
)
