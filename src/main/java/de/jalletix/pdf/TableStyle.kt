package de.jalletix.pdf

/** How the Positionen table is drawn. */
enum class TableStyle {
    /** Plain text header + hairlines. */
    LINES,
    /** Tinted header band, no filled stripes. */
    TINT_HEADER,
    /** Solid accent header band with light text. */
    SOLID_HEADER,
    /** Light zebra striping. */
    ZEBRA,
    /** Full grid. */
    GRID,
    /** No rules at all — whitespace defines the table. */
    OPEN,
}
