package de.jalletix.pdf

/** Horizontal alignment of cell content. */
enum class ColumnAlign { LEFT, RIGHT }
