package de.jalletix.bankimport

/**
 * decodes raw statement bytes into text, with automatic charset detection.
 *
 * Strategy (in order):
 *  1. UTF-8 BOM → UTF-8.
 *  2. UTF-16 LE/BE BOM → UTF-16.
 *  3. If a leading XML declaration names an encoding other than UTF-8 (`encoding="..."`), honour it.
 *  4. Otherwise try strict UTF-8; if the bytes are not valid UTF-8, fall back to **Windows-1252**
 *     when the byte range 0x80..0x9F is present (ISO-8859-1 would render soft punctuation like
 *     “ ” – … as invisible C1 control characters), otherwise to **ISO-8859-1**.
 */
object TextDecoding {

    const val UTF_8 = "UTF-8"
    const val ISO_8859_1 = "ISO-8859-1"
    const val ISO_8859_15 = "ISO-8859-15"
    const val WINDOWS_1252 = "Windows-1252"
    const val UTF_16LE = "UTF-16LE"
    const val UTF_16BE = "UTF-16BE"

    /** canonical charset names this decoder supports. */
    val SUPPORTED: List<String> =
        listOf(UTF_8, ISO_8859_1, ISO_8859_15, WINDOWS_1252, UTF_16LE, UTF_16BE)

    /** decodes [bytes], returning the text and the charset that was actually used. */
    fun detectAndDecode(bytes: ByteArray): DecodedText {
        // BOM sniffing is unambiguous — trust it.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            // Offset 3 skips the BOM so the text does not begin with U+FEFF.
            return DecodedText(decodeUtf8(bytes, offset = 3), UTF_8, bomDetected = true)
        }
        // FF FE and FE FF are mutually exclusive, so the order of the two UTF-16 checks does not
        // matter.
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return DecodedText(decodeUtf16(bytes, offset = 2, littleEndian = true), UTF_16LE, bomDetected = true)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return DecodedText(decodeUtf16(bytes, offset = 2, littleEndian = false), UTF_16BE, bomDetected = true)
        }

        // An explicit non-UTF-8 XML encoding declaration wins.
        val declared = declaredXmlEncoding(bytes)
        // A declared UTF-8, or any unknown name, which normalises to UTF-8, falls through to the
        // strict check below. So a file that declares UTF-8 but is not valid UTF-8 still gets a
        // single-byte fallback.
        if (declared != null && declared != UTF_8) {
            return DecodedText(decode(bytes, declared), declared, bomDetected = false)
        }

        // Strict UTF-8 first; only if the bytes are not valid UTF-8 fall back to a single-byte set.
        val strictUtf8 = try {
            // Throws CharacterCodingException on malformed input. Pure ASCII always passes here
            // and is reported as UTF-8.
            bytes.decodeToString(0, bytes.size, throwOnInvalidSequence = true)
        } catch (e: Exception) {
            null
        }
        if (strictUtf8 != null) {
            return DecodedText(strictUtf8, UTF_8, bomDetected = false)
        }

        // bytes are not valid UTF-8: prefer Windows-1252 whenever bytes 0x80..0x9F occur, since
        // ISO-8859-1 maps them to invisible control characters.
        val looksCp1252 = bytes.any { (it.toInt() and 0xFF) in 0x80..0x9F }
        // Example: a lone 0x93 gives Windows-1252 (U+201C), while a lone 0xE4 with nothing in
        // 0x80..0x9F gives ISO-8859-1 "ä".
        val single = if (looksCp1252) WINDOWS_1252 else ISO_8859_1
        return DecodedText(decode(bytes, single), single, bomDetected = false)
    }

    /** decodes [bytes] with an explicitly chosen charset. */
    fun decode(bytes: ByteArray, encoding: String): String = when (normalizeName(encoding)) {
        // The BOM is stripped here too, so an explicit choice gives the same text as detection.
        UTF_8 -> decodeUtf8(bytes, offset = if (hasUtf8Bom(bytes)) 3 else 0)
        ISO_8859_1 -> decodeSingleByte(bytes, cp1252 = false)
        ISO_8859_15 -> String(bytes, charset(ISO_8859_15))
        WINDOWS_1252 -> decodeSingleByte(bytes, cp1252 = true)
        UTF_16LE -> if (encoding.trim().uppercase().replace("_", "-") == "UTF-16" && !hasBom16(bytes, 0xFF, 0xFE)) decode(bytes, UTF_16BE)
            else decodeUtf16(bytes, offset = if (hasBom16(bytes, 0xFF, 0xFE)) 2 else 0, littleEndian = true)
        UTF_16BE -> decodeUtf16(bytes, offset = if (hasBom16(bytes, 0xFE, 0xFF)) 2 else 0, littleEndian = false)
        else -> decodeUtf8(bytes, offset = if (hasUtf8Bom(bytes)) 3 else 0)
    }

    /** canonicalises a charset alias (e.g. "latin1", "Win-1252") to one of [SUPPORTED]. */
    fun normalizeName(name: String): String = when (name.trim().uppercase().replace("_", "-")) {
        "UTF8", "UTF-8", "UTF-8-BOM" -> UTF_8
        "ISO-8859-1", "LATIN1", "LATIN-1", "ISO8859-1" -> ISO_8859_1
        "ISO-8859-15" -> ISO_8859_15
        "WINDOWS-1252", "WINDOWS1252", "CP1252", "WIN-1252" -> WINDOWS_1252
        "UTF-16", "UTF-16LE" -> UTF_16LE
        "UTF-16BE" -> UTF_16BE
        else -> UTF_8
    }

    private fun hasUtf8Bom(b: ByteArray): Boolean =
        b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte()

    private fun hasBom16(b: ByteArray, first: Int, second: Int): Boolean =
        b.size >= 2 && (b[0].toInt() and 0xFF) == first && (b[1].toInt() and 0xFF) == second

    /** lenient UTF-8 decode (invalid sequences become U+FFFD). */
    private fun decodeUtf8(bytes: ByteArray, offset: Int): String =
        bytes.decodeToString(offset, bytes.size, throwOnInvalidSequence = false)

    private fun decodeUtf16(bytes: ByteArray, offset: Int, littleEndian: Boolean): String {
        val sb = StringBuilder((bytes.size - offset) / 2)
        var i = offset
        // A trailing odd byte is dropped.
        while (i + 1 < bytes.size) {
            val a = bytes[i].toInt() and 0xFF
            val b = bytes[i + 1].toInt() and 0xFF
            // Example: little-endian bytes E4 00 give 0x00E4 "ä".
            val code = if (littleEndian) (b shl 8) or a else (a shl 8) or b
            // Surrogate halves are appended one by one and pair up again, because a Kotlin String
            // is UTF-16.
            sb.append(code.toChar())
            i += 2
        }
        return sb.toString()
    }

    /** maps each byte to its own code point, except 0x80..0x9F which use Windows-1252 when [cp1252] is set. */
    private fun decodeSingleByte(bytes: ByteArray, cp1252: Boolean): String {
        val sb = StringBuilder(bytes.size)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // Example: byte 0x93 reads CP1252_HIGH[0x13], which is U+201C.
            val ch = if (cp1252 && v in 0x80..0x9F) CP1252_HIGH[v - 0x80] else v.toChar()
            sb.append(ch)
        }
        return sb.toString()
    }

    /** Windows-1252 code points for byte positions 0x80..0x9F (undefined slots map 1:1). */
    private val CP1252_HIGH: CharArray = charArrayOf(
        '\u20AC', '\u0081', '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021', // 80-87
        '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', '\u008D', '\u017D', '\u008F', // 88-8F
        '\u0090', '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014', // 90-97
        '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', '\u009D', '\u017E', '\u0178', // 98-9F
    )

    /** reads the `encoding="…"` name from a leading XML declaration, normalised. */
    private fun declaredXmlEncoding(bytes: ByteArray): String? {
        // Only the first 200 bytes are read. A one-char-per-byte decode never fails and keeps the
        // ASCII declaration intact in any ASCII-compatible file.
        val head = decodeSingleByte(bytes.copyOfRange(0, minOf(bytes.size, 200)), cp1252 = false)
        val trimmed = head.trimStart()
        // Leading whitespace before "<?xml" is tolerated.
        if (!trimmed.startsWith("<?xml")) return null
        val match = Regex("""encoding\s*=\s*["']([^"']+)["']""").find(head) ?: return null
        return normalizeName(match.groupValues[1])
    }

}
