package de.jalletix.pdf

/** Vergleicht Spaltenindizes nach den zugehörigen Werten in [natural]. */
class WaterFillComparator<T>(private val natural: List<Float>) : Comparator<Any> {
    /**
     * Both arguments must be Number indices within natural; otherwise this throws.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues(natural[(a as Number).toInt()], natural[(b as Number).toInt()])
}
