package de.jalletix.datev

/**
 * Returns the position of the named DATEV booking column; throws
 * [IllegalArgumentException] for an unknown name.
 */
internal fun bookingColumn(name: String): Int =
    DatevBookingColumns.NAMES.indexOf(name)
        .also { require(it >= 0) { "unknown DATEV column $name" } }
