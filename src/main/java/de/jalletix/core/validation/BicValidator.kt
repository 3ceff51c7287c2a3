package de.jalletix.core.validation

/** BIC-Plausibilitätsprüfung nach ISO 9362 (Format 8 oder 11). */
object BicValidator {

    // 4 Buchstaben Bank, 2 Buchstaben Land, 2 alphanumerisch Ort, optional 3 alphanumerisch Filiale.
    private val regex = Regex("^[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?$")

    /**
     * Spaces are removed and lowercase is accepted, so "abcd de12" passes as ABCDDE12.
     */
    fun isValid(rawBic: String): Boolean = regex.matches(rawBic.replace(" ", "").uppercase())
}
