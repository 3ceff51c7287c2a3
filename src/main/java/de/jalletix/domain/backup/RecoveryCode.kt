package de.jalletix.domain.backup

/**
 * The offline recovery secret: 32 Crockford-base32 characters (160 bits),
 * grouped in fours for readability, e.g. `7K4P-9QFH-…`.
 *
 * Crockford base32 is human-friendly for handwriting and dictation: the
 * confusables `I` and `L` normalize to `1`, `O` to `0`, and no code raises a
 * parsing error over letter case or the separators. The alphabet omits
 * `I`, `L`, `O`, `U`.
 */
object RecoveryCode {

    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    const val LENGTH = 32

    fun generate(): String {
        val bytes = BackupCrypto.randomBytes(20) // 160 bits -> 32 symbols of 5 bits
        val sb = StringBuilder(LENGTH)
        // standard bit-accumulator base32 encode (no padding: 160 = 32 * 5)
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            // Masking with 0xFF undoes sign extension of negative bytes. Older bits overflow off
            // the Int, but bits stays below 13, so only consumed bits are lost.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                // Takes the top five unconsumed bits; 20 bytes yield exactly 32 symbols.
                sb.append(ALPHABET[(buffer shr (bits - 5)) and 0x1F])
                bits -= 5
            }
        }
        return format(sb.toString())
    }

    /** Groups an already-normalized 32-character code in fours. */
    fun format(normalized: String): String = normalized.chunked(4).joinToString("-")

    /**
     * Normalizes user input (case-insensitive, separator- and whitespace-tolerant):
     * returns the canonical 32 characters, or null if the input cannot be a code.
     */
    fun normalize(input: CharArray): CharArray? {
        val out = StringBuilder(LENGTH)
        for (raw in input) {
            val c = raw.uppercaseChar()
            when {
                c == '-' || c == ' ' || c == '\t' -> Unit // separators
                c == 'I' || c == 'L' -> out.append('1') // Crockford confusables
                c == 'O' -> out.append('0')
                c in ALPHABET -> out.append(c)
                else -> return null
            }
        }
        // Exactly 32 symbols must remain after separators are dropped; any other count, such as a
        // missing group, gives null.
        return if (out.length == LENGTH) out.toString().toCharArray() else null
    }
}
