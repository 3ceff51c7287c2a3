package de.jalletix.pdf

/**
 * A column resolved against a concrete content width: its left edge (the x where
 * its header label starts and its cell text starts for left-aligned columns) and
 * its laid-out width.
 */
data class ResolvedColumn(
    val spec: ColumnSpec,
    val x: Float,
    val width: Float,
)
