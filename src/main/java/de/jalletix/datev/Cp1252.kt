package de.jalletix.datev

import java.nio.charset.Charset

/** Windows-1252, the character set of DATEV import files. */
object Cp1252 {

    private val charset: Charset = Charset.forName("windows-1252")

    /** Encodes [text]; characters outside Windows-1252 become "?". */
    fun encode(text: String): ByteArray = text.toByteArray(charset)

    /** The characters of [text] that Windows-1252 cannot hold, in order of appearance. */
    fun unencodable(text: String): List<Char> {
        val encoder = charset.newEncoder()
        return text.filterNot { encoder.canEncode(it) }.toList()
    }
}
