/*
 * Scores how closely names match by splitting them into normalized tokens, dropping legal-form
 * words and, where others remain, generic place tokens, then counting fuzzy token matches.
 * similarity compares two names symmetrically and penalizes extra tokens in the longer one;
 * containment measures how many of a party's tokens occur in a free text. Both use tokenEq, which
 * accepts equality, or a prefix match or single edit between tokens of at least five characters.
 */
package de.jalletix.domain.banking

object NameSimilarity {

    private val legalForms = setOf(
        "gmbh", "ag", "kg", "mbh", "mbb", "ug", "ohg", "gbr", "co", "und",
        "ev", "eg", "se", "kgaa", "inc", "ltd", "llc", "haftungsbeschrankt", "partg",
        "the", "der", "die", "das", "e", "k", "kfm", "gesellschaft", "bank",
    )

    /** Keine identifizierenden Tokens. */
    private val genericTokens = setOf(
        "leipzig", "berlin", "hamburg", "munchen", "koln", "frankfurt", "stuttgart",
        "dresden", "nord", "sud", "west", "ost", "de", "com",
    )

    fun tokens(name: String): List<String> {
        // Umlauts and some accented vowels are folded, ß becomes "ss", and any other
        // non-alphanumeric character becomes a space, so "Müller GmbH & Co. KG" yields ["muller"].
        val folded = buildString {
            for (ch in name.lowercase()) {
                when (ch) {
                    'ä' -> append("a"); 'ö' -> append("o"); 'ü' -> append("u")
                    'ß' -> append("ss")
                    'é', 'è', 'ê' -> append("e")
                    'à', 'á', 'â' -> append("a")
                    else -> append(if (ch.isLetterOrDigit()) ch else ' ')
                }
            }
        }
        return folded.split(' ').filter { it.isNotBlank() && it !in legalForms }
    }

    /**
     * Falls back to the full list when every token is generic, so a name like "Berlin" still has a
     * token to compare.
     */
    private fun significant(tokens: List<String>): List<String> =
        tokens.filter { it !in genericTokens }.ifEmpty { tokens }

    /** Token-Abgleich mit unscharfem Vergleich, ∈ [0,1]. */
    fun similarity(a: String, b: String): Double {
        val ta = significant(tokens(a))
        val tb = significant(tokens(b))
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val (small, large) = if (ta.size <= tb.size) ta to tb else tb to ta
        val hits = small.count { s -> large.any { l -> tokenEq(s, l) } }
        val cover = hits.toDouble() / small.size
        val extra = (large.size - small.size).coerceAtLeast(0)
        // Example: two small tokens both matched against four large ones gives cover 1.0 and extra
        // 2, so 1.0 × (1 − 0.16) = 0.84; the penalty stops growing after four extra tokens.
        return (cover * (1.0 - 0.08 * extra.coerceAtMost(4))).coerceIn(0.0, 1.0)
    }

    /** Anteil der identifizierenden Party-Tokens, die als Token im Text vorkommen. */
    fun containment(text: String, party: String): Double {
        val tp = significant(tokens(party))
        if (tp.isEmpty()) return 0.0
        val tt = tokens(text)
        // Tokens shorter than four characters never count as hits but still count in the
        // denominator.
        val hits = tp.count { p -> p.length >= 4 && tt.any { tokenEq(p, it) } }
        return hits.toDouble() / tp.size
    }

    private fun tokenEq(a: String, b: String): Boolean {
        if (a == b) return true
        // Präfixvariante nur, wenn beide Tokens mindestens 5 Zeichen lang sind.
        if (a.length >= 5 && b.length >= 5 && (a.startsWith(b) || b.startsWith(a))) {
            if (minOf(a.length, b.length) >= 5) return true
        }
        // Fuzzy-Vergleich nur für längere Tokens (≥5 Zeichen).
        return a.length >= 5 && b.length >= 5 && editDistanceAtMost1(a, b)
    }

    /** Edit-Distanz ≤ 1 (Ersetzen/Einfügen/Löschen) via Two-Pointer. */
    private fun editDistanceAtMost1(a: String, b: String): Boolean {
        if (kotlin.math.abs(a.length - b.length) > 1) return false
        var i = 0; var j = 0; var edits = 0
        while (i < a.length && j < b.length) {
            if (a[i] == b[j]) { i++; j++ } else {
                edits++; if (edits > 1) return false
                when {
                    a.length > b.length -> i++
                    a.length < b.length -> j++
                    else -> { i++; j++ }
                }
            }
        }
        // Characters left over at either end count as edits, e.g. "meier" vs "meiers" ends with
        // one unmatched character, giving 1 edit.
        edits += (a.length - i) + (b.length - j)
        return edits <= 1
    }
}
