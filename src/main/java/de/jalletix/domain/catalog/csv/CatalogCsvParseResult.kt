/*
 * Carries a parsed CSV's header, data rows, delimiter and encoding label.
 */
package de.jalletix.domain.catalog.csv

data class CatalogCsvParseResult(
    val header: List<String>,
    val dataRows: List<List<String>>,
    val delimiter: Char,
    val encodingLabel: String,
)
