package de.jalletix.domain.catalog.csv

import de.jalletix.bankimport.CsvReader

/** Splits catalog CSV text into rows and cells; quoted cells follow RFC 4180. */
object CsvParser {
    fun detectDelimiter(line: String): Char = CsvReader.detectDelimiter(line)

    /** Rows whose cells are all blank are dropped, so empty lines never become items. */
    fun parse(text: String, delimiter: Char): List<List<String>> =
        CsvReader.read(text, delimiter).filter { row -> row.any { it.isNotBlank() } }
}
