package de.jalletix.core.format

/**
 * Leitet bis zu [maxLetters][of] Initialen aus einem Namen ab.
 *
 * Verbindungswörter und Rechtsformzusätze tragen keine Initiale bei.
 * Besteht der Name nur aus solchen Wörtern, werden die Buchstaben und
 * Ziffern des Namens selbst verwendet; bleibt nichts übrig, ergibt sich "?".
 */
object Initials {
    /**
     * Wörter ohne eigene Initiale. Verglichen wird klein geschrieben und
     * ohne abschließende Punkte, daher stehen die Einträge ohne Endpunkt.
     */
    private val connectors = setOf(
        "&", "und", "and",
        "e.k", "gmbh", "ug", "kg", "ohg", "mbh", "co",
    )

    /**
     * Trailing dots are stripped before the lookup, so "Co." and "e.K." match; "GmbH & Co. KG"
     * keeps no words at all.
     */
    fun of(name: String, maxLetters: Int = 2): String {
        val words = name.trim().split(Regex("\\s+")).filter { word ->
            word.isNotBlank() && word.lowercase().trimEnd('.') !in connectors
        }

        // Falls back to raw letters: "GmbH & Co. KG" becomes "GmbHCoKG", giving "GM" with
        // maxLetters 2.
        if (words.isEmpty()) {
            // Nur Verbindungswörter: Buchstaben und Ziffern des Namens direkt verwenden.
            return name.trim().filter { it.isLetterOrDigit() }.ifEmpty { return "?" }
                .take(maxLetters).uppercase()
        }

        // "Müller Bau GmbH" gives "MB".
        return words.take(maxLetters)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
    }
}
