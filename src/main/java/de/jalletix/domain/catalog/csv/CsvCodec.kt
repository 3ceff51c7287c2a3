package de.jalletix.domain.catalog.csv

import de.jalletix.bankimport.TextDecoding

/** Turns the bytes of a catalog CSV file into text, detecting the encoding as the bank import does. */
object CsvCodec {
    data class Decoded(val text: String, val encodingLabel: String)

    fun decode(bytes: ByteArray): Decoded {
        val decoded = TextDecoding.detectAndDecode(bytes)
        return Decoded(decoded.text, decoded.encoding)
    }
}
