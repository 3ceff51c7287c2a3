package de.jalletix.domain.licensing

import java.util.Locale

/**
 * License key: "RD-" + 4×5 characters, Crockford-Base32 (no I, L, O, U).
 */
public object LicenseKeyFormat {

    private const val ALPHABET: String = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * Normalizes input to the canonical format (uppercase, hyphens set, O→0, I/L→1).
     * Returns null if the characters are invalid or the length is wrong.
     */
    public fun normalize(input: String): String? {
        val cleaned = input.uppercase(Locale.ROOT)
            .replace('O', '0')
            .replace('I', '1')
            .replace('L', '1')
            .filter { it.isLetterOrDigit() }
        // The prefix is optional: "abcdefghjkmnpqrstvwx" also gives "RD-ABCDE-FGHJK-MNPQR-STVWX".
        val body = cleaned.removePrefix("RD")
        if (body.length != 20) return null
        if (body.any { it !in ALPHABET }) return null
        val groups = body.chunked(5)
        return "RD-" + groups.joinToString("-")
    }

    /** A short hint for the key (last 5 characters). */
    public fun hint(key: String): String = key.takeLast(5)
}
