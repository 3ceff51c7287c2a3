package de.jalletix.app.screens.analysis

import kotlin.math.roundToInt

/**
 * A zero total returns 0 instead of dividing; 1 of 3 gives 33.
 */
fun Long.roundPercentOf(total: Long): Int =
    if (total == 0L) 0 else (this * 100.0 / total).roundToInt()

// Maps a value to its vertical offset in the plot, measured down from the axis top.
private fun valueToY(plotH: Float, axis: Axis, v: Long): Float =
    (plotH * (axis.top - v).toDouble() / axis.span).toFloat()
