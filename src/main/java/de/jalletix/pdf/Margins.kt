package de.jalletix.pdf

/** Page margins, one value per page edge. */
data class Margins(val left: Float, val right: Float, val top: Float, val bottom: Float)
