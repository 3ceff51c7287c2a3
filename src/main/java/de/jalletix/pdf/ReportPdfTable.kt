/*
 * Groups a table's optional heading, its column definitions and its rows into one value.
 */
package de.jalletix.pdf

data class ReportPdfTable(
    val heading: String?,
    val columns: List<ReportPdfColumn>,
    val rows: List<ReportPdfRow>,
)
