/*
 * The kinds of layout problem a PdfLayoutIssue can report.
 */
package de.jalletix.pdf

enum class PdfLayoutIssueKind {
    ADDRESS_WINDOW, OUTSIDE_PRINTABLE_AREA, TEXT_CLIPPED, OVERLAP, TOO_SMALL, BODY_TOO_SHORT, FOOTER_SQUEEZE, SENDER_ZONE,
}
