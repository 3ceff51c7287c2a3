package de.jalletix.domain.contacts.csv

import de.jalletix.bankimport.CsvReader
import de.jalletix.bankimport.TextDecoding

/** Reads contact CSV files: encoding, delimiter and rows, as the bank import does. */
object CsvFormatDetector {
    /** Returns the decoded text and the name of the encoding that was used. */
    fun decodeBytes(bytes: ByteArray): Pair<String, String> {
        val decoded = TextDecoding.detectAndDecode(bytes)
        return decoded.text to decoded.encoding
    }

    fun detectDelimiter(headerLine: String): Char = CsvReader.detectDelimiter(headerLine)

    /**
     * The first non-blank row is the header; blank rows are dropped. Throws
     * IllegalArgumentException when no data row follows the header.
     */
    fun parse(text: String, delimiter: Char, encoding: String): ParsedCsv {
        val rows = CsvReader.read(text, delimiter).filter { row -> row.any { it.isNotBlank() } }
        require(rows.size > 1) { "Es wurden keine Zeilen gefunden." }
        return ParsedCsv(rows.first(), rows.drop(1), delimiter, encoding)
    }
}
