package de.jalletix.core.validation

/**
 * Prüfung der deutschen USt-IdNr: Format `DE` + 9 Ziffern, plus die
 * Prüfziffer (ISO 7064, Mod 11,10) über die ersten 8 Ziffern.
 */
object UstIdNrValidator {

    private val formatRegex = Regex("^DE[0-9]{9}$")

    fun hasValidFormat(rawId: String): Boolean = formatRegex.matches(normalize(rawId))

    fun isValid(rawId: String): Boolean {
        val id = normalize(rawId)
        // After this the id holds exactly nine digits, so indices 0 to 8 exist.
        if (!hasValidFormat(id)) return false
        val digits = id.substring(2).map { it - '0' } // erste 8 Ziffern + Prüfziffer
        var product = 10
        for (i in 0..7) {
            var sum = (digits[i] + product) % 10
            // A zero sum counts as 10, giving product 9 instead of 0.
            if (sum == 0) sum = 10
            product = (2 * sum) % 11
        }
        var checkDigit = 11 - product
        // A result of 10 cannot be one digit and is written as 0.
        if (checkDigit == 10) checkDigit = 0
        return checkDigit == digits[8]
    }

    private fun normalize(rawId: String): String = rawId.replace(" ", "").uppercase()
}
