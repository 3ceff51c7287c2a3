/*
 * Holds CSV header cells, data rows as cell lists, the delimiter and the encoding.
 */
package de.jalletix.domain.contacts.csv

data class ParsedCsv(
    val headers: List<String>,
    val rows: List<List<String>>,
    val delimiter: Char,
    val encoding: String,
)
