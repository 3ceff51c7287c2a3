package de.jalletix.domain.reporting

/** Floor division (rounds toward negative infinity). */
internal fun floorDiv(a: Long, b: Long): Long {
    val q = a / b
    // Kotlin's / truncates toward zero: -7 / 2 is -3, floorDiv gives -4.
    return if (a % b != 0L && (a < 0 != b < 0)) q - 1 else q
}
