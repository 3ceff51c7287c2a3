package de.jalletix.domain.search

/**
 * Turns arbitrary user text into an FTS5 prefix-match expression. The euro sign
 * and "EUR" outside a word are treated as separators; the text is split on whitespace, terms
 * without any letter or digit are dropped, and each remaining term is rendered
 * as a quoted prefix term (`"term"*`) with embedded quotes doubled. Multiple
 * terms are implicitly ANDed.
 */
object SearchQueryBuilder {

    /** Maximum number of terms used. */
    private const val MAX_TERMS = 8

    /**
     * @return an FTS5 MATCH expression, or null if the input yields no searchable
     *   terms.
     */
    fun matchExpression(input: String): String? {
        // Example: "Müller 12,50 €" gives the terms Müller and 12,50. A leading space yields an
        // empty term, which the filter drops.
        val terms = input
            .replace("€", " ")
            .replace(Regex("(?<!\\p{L})EUR(?!\\p{L})", RegexOption.IGNORE_CASE), " ")
            .split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.any { c -> c.isLetterOrDigit() } }
            .take(MAX_TERMS)
        if (terms.isEmpty()) return null
        // Quoting keeps words like OR or NOT as literal text instead of FTS5 operators.
        return terms.joinToString(" ") { "\"${it.replace("\"", "\"\"")}\"*" }
    }
}
