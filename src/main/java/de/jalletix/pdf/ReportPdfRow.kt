/*
 * One table row of text cells, styled ReportRowStyle.NORMAL unless another style is given.
 */
package de.jalletix.pdf

data class ReportPdfRow(
    val cells: List<String>,
    val style: ReportRowStyle = ReportRowStyle.NORMAL,
)
