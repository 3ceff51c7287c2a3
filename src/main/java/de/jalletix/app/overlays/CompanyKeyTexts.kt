package de.jalletix.app.overlays

/**
 * Die Texte des Dialogs für den Firmen-Schlüssel — getrennt vom Dialog, damit sie
 * unit-testbar sind. Sie enthalten nur den Anzeigenamen der Firma.
 */
internal object CompanyKeyTexts {
    /**
     * The two titles match missing() and denied(); only the denied case offers a retry.
     */
    const val TITLE_MISSING = "Schlüssel der Firma fehlt"
    const val TITLE_DENIED = "Schlüsselbund-Zugriff nicht erlaubt"

    /** Der Schlüssel fehlt im Schlüsselbund: nur die Wiederherstellung aus einer
     *  Sicherung hilft. */
    fun missing(company: String): String =
        "Der Schlüssel für \u201e$company\u201c ist nicht im Schlüsselbund dieses Computers " +
            "gespeichert (zum Beispiel nach einem Umzug auf einen anderen Mac oder nach dem " +
            "Löschen des Eintrags). Ohne ihn lässt sich die Firma nicht öffnen. Sie können " +
            "die Firma aus einer Sicherung wiederherstellen."

    /** Das Auslesen wurde verweigert — hier kann ein erneuter Versuch helfen. */
    fun denied(company: String): String =
        "JalleTix darf den Schlüssel für \u201e$company\u201c nicht aus dem Schlüsselbund " +
            "lesen. Bitte die macOS-Abfrage mit \u201eImmer erlauben\u201c bestätigen und " +
            "erneut versuchen."
}
