package de.jalletix.core.validation

/** Sehr einfache E-Mail-Plausibilitätsprüfung (kein vollständiger RFC-5322-Parser). */
object EmailValidator {

    private val regex = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    /**
     * Only surrounding whitespace is trimmed; inner whitespace still fails, and a dot after the @
     * is required.
     */
    fun isValid(rawEmail: String): Boolean = regex.matches(rawEmail.trim())
}
