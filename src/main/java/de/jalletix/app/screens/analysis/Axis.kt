package de.jalletix.app.screens.analysis

import de.jalletix.app.screens.reporting.ChartScale
import kotlin.math.ceil

/**
 * An axis drawn from nice round numbers instead of whatever the data max happens to be.
 * Bottom and top are multiples of the tick step, so none of the grid lines lands on an
 * ugly number and the spacing between them is always the same.
 */
data class Axis(val bottom: Long, val top: Long, val step: Long) {
    /** Total range. */
    val span: Long get() = top - bottom

    val ticks: List<Long>
        get() = generateSequence(bottom) { it + step }.takeWhile { it <= top }.toList()

    companion object {
        /**
         * The axis always covers the 0 line, so negative values get room below it.
         */
        fun of(min: Long, max: Long): Axis {
            val low = minOf(min, 0L)
            val high = maxOf(max, 0L)
            val step = ChartScale.niceMax(maxOf(high, -low)) / 4
            // All-zero data still gets four steps instead of an empty range.
            val top = if (high == 0L && low == 0L) step * 4
            else ceil(high.toDouble() / step).toLong() * step
            // With step 250, max 730 gives top 750 and min -120 gives bottom -250.
            val bottom = if (low < 0) -ceil(-low.toDouble() / step).toLong() * step else 0L
            // Keeps the span at least one step wide, so there is always a grid interval.
            return Axis(bottom = bottom, top = maxOf(top, bottom + step), step = step)
        }
    }
}
