/*
 * Decides whether two contact names likely denote the same firm. Both names are normalized by
 * stripping legal forms, case and punctuation. The results are then compared by equality, by
 * containment and by edit distance.
 */
package de.jalletix.domain.contacts

/** Fuzzy duplicate detection for contacts — normalizes suffix/casing and compares. */
object ContactNameSimilarity {

    /**
     * Longer forms come first so "GMBH & CO. KG" is matched whole rather than as "GMBH". The
     * lookbehind lets forms ending in a dot, such as "E.K.", match where \b cannot.
     */
    private val legalForms = listOf(
        "GMBH & CO\\. KG", "GMBH & CO KG", "GMBH", "MBH", "AG", "KG", "MBB", "UG", "E\\.K\\.", "EK", "LTD\\.", "LTD",
    )
    private val legalFormRegex =
        Regex("\\b(" + legalForms.joinToString("|") + ")(?:\\b|(?<=\\.)(?!\\w))\\.?", RegexOption.IGNORE_CASE)
    private val nonAlnum = Regex("[^A-Z0-9]")

    fun normalize(raw: String): String {
        var s = legalFormRegex.replace(raw, " ")
        // Characters outside A-Z and 0-9 are dropped, umlauts included. For example, "Müller GmbH"
        // becomes "MLLER".
        s = s.uppercase().replace(nonAlnum, "")
        return s
    }

    /** Returns true when two names are likely the same entity. */
    fun isSimilar(a: String, b: String): Boolean {
        val na = normalize(a)
        val nb = normalize(b)
        // A name made only of a legal form, e.g. "GmbH", normalizes to empty and never matches.
        if (na.isBlank() || nb.isBlank()) return false
        if (na == nb) return true
        // For example, "MUELLER" is contained in "MUELLERBAU".
        if (na.length >= 4 && nb.length >= 4 && (na.contains(nb) || nb.contains(na))) return true
        // Edit distance is computed only for names of at most 24 characters, which bounds the
        // table to 25×25. For example, MEIER and MAYER are 2 apart and so count as similar.
        if (na.length <= 24 && nb.length <= 24) {
            val d = levenshtein(na, nb)
            return d <= 2
        }
        return false
    }

    private fun levenshtein(a: String, b: String): Int {
        val dp = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) dp[i][0] = i
        for (j in 0..b.length) dp[0][j] = j
        for (i in 1..a.length) for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            dp[i][j] = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
        }
        return dp[a.length][b.length]
    }
}
