/*
 * One layout finding: severity, kind, the affected block, an optional second block, and its page,
 * which defaults to 1.
 */
package de.jalletix.pdf

import de.jalletix.model.invoice.PdfLayoutBlock

data class PdfLayoutIssue(
    val severity: PdfLayoutSeverity,
    val kind: PdfLayoutIssueKind,
    val block: PdfLayoutBlock?,
    val other: PdfLayoutBlock? = null,
    val page: Int = 1,
    val message: String,
)
