/*
 * Holds one key figure as a label paired with its value, both as text.
 */
package de.jalletix.pdf

data class ReportPdfKpi(
    val label: String,
    val value: String,
)
