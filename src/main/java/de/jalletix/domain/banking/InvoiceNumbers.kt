package de.jalletix.domain.banking

/** Invoice-number normalisation for matching: bank texts drop dashes/spaces and change case, so
 *  everything that is not a letter or digit is stripped and the rest uppercased. The same
 *  function normalises the purpose and the invoice numbers. */
object InvoiceNumbers {
    fun alnum(text: String): String = buildString {
        for (ch in text) {
            if (ch.isLetterOrDigit()) append(ch.uppercaseChar())
        }
    }

    /** Does [number] occur in [refNorm] (already [alnum]-normalised) as a token, not inside a
     *  longer digit run? Two tiers:
     *  1. The full normalised number, at least 4 chars — [Hit.FULL].
     *  2. Its digits only, at least 5 of them and differing from the full number — [Hit.DIGITS].
     *  Otherwise [Hit.NONE]. */
    fun find(refNorm: String, number: String): Hit {
        val n = alnum(number)
        if (n.length < 4 || refNorm.isEmpty()) return Hit.NONE
        if (occursBounded(refNorm, n)) return Hit.FULL
        val digits = n.filter { it.isDigit() }
        // The digits tier runs only when the number has other characters. "RE-2024-0815"
        // normalises to "RE20240815" and is retried as "20240815"; an all-digit number would just
        // repeat the full check.
        if (digits.length >= 5 && digits != n && occursBounded(refNorm, digits)) return Hit.DIGITS
        return Hit.NONE
    }

    enum class Hit {
        FULL,
        DIGITS,
        NONE,
    }

    /** Bounded occurrence check: a [needle] starting with a digit must not have a digit directly
     *  before it, and one ending with a digit must not have a digit directly after it. */
    private fun occursBounded(text: String, needle: String): Boolean {
        var from = 0
        while (true) {
            val i = text.indexOf(needle, startIndex = from)
            if (i < 0) return false
            val before = text.getOrNull(i - 1)
            val after = text.getOrNull(i + needle.length)
            // Only a digit next to a digit is rejected; letters on either side are fine.
            val okBefore = before == null || !needle.first().isDigit() || !before.isDigit()
            val okAfter = after == null || !needle.last().isDigit() || !after.isDigit()
            if (okBefore && okAfter) return true
            // Step one character, not the needle's length, so a hit overlapping a rejected one is
            // still found.
            from = i + 1
        }
    }
}
