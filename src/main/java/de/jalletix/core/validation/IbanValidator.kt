/*
 * Checks an IBAN after normalize removes spaces and tabs and uppercases it. It tests the country
 * letters, the two check digits and the length where the country is known, then requires the
 * mod-97 checksum to be 1.
 */
package de.jalletix.core.validation

/**
 * einfache IBAN-Prüfung: Länge, Ländercode + Prüfziffern, Mod-97-Prüfsumme (ISO 7064).
 * Ohne vollständige Liste aller Ländercodes — unbekannte Länder werden nicht hart
 * abgewiesen, nur die Struktur geprüft.
 */
object IbanValidator {

    fun isValid(rawIban: String): Boolean {
        val iban = normalize(rawIban)
        // At least four characters are needed before take(2) and substring(2, 4) read the country
        // code and check digits.
        if (iban.length < 4) return false
        val countryCode = iban.take(2)
        if (!countryCode.all { it in 'A'..'Z' }) return false
        if (!iban.substring(2, 4).all { it.isDigit() }) return false
        val expectedLength = lengthByCountry[countryCode]
        // Countries missing from lengthByCountry skip the length check and rely on the checksum
        // alone.
        if (expectedLength != null && iban.length != expectedLength) return false
        return mod97(iban) == 1
    }

    /** Entfernt Leerzeichen und Tabs und macht Buchstaben groß. */
    fun normalize(rawIban: String): String = rawIban.replace(" ", "").replace("\t", "").uppercase()

    private fun mod97(iban: String): Int {
        // Moves the country code and check digits to the end, as the mod-97 scheme requires.
        val rearranged = iban.substring(4) + iban.substring(0, 4)
        var remainder = 0
        for (c in rearranged) {
            // Maps letters A to Z onto 10 to 35, so "DE" becomes 1314.
            val numeric = if (c.isDigit()) (c - '0') else (c - 'A' + 10)
            // Feeds the digits one at a time, which keeps the remainder below 97 and avoids
            // building a huge number.
            for (digit in numeric.toString()) {
                remainder = (remainder * 10 + (digit - '0')) % 97
            }
        }
        return remainder
    }

    private val lengthByCountry: Map<String, Int> = mapOf(
        "DE" to 22,
        "AT" to 20,
        "CH" to 21,
        "FR" to 27,
        "NL" to 18,
        "BE" to 16,
        "IT" to 27,
        "ES" to 24,
        "LU" to 20,
        "GB" to 22,
        "PL" to 28,
        "DK" to 18,
        "SE" to 24,
        "NO" to 15,
        "FI" to 18,
        "PT" to 25,
        "IE" to 22,
        "CZ" to 24,
    )
}
