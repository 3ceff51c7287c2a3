package de.jalletix.pdf

/** How a table row is emphasised. */
enum class ReportRowStyle {
    /** A plain data line. */
    NORMAL,
    /** A group subtotal. */
    SUBTOTAL,
    /** The closing total line (tinted band). */
    TOTAL,
    /** A group heading line above its rows. */
    HEADING,
    /** De-emphasised row. */
    MUTED,
}
