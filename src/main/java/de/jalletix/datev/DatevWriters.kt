package de.jalletix.datev

import de.jalletix.model.datev.DatevFormatVersion

/**
 * The writer registry: maps a DATEV format version number to a [DatevFormatWriter].
 */
object DatevWriters {

    /** Versions for which a writer exists. */
    val supported: List<DatevFormatVersion> = listOf(DatevFormatVersion.V700)

    /** Returns the writer for [versionNumber], or null when no writer exists. */
    fun forVersion(versionNumber: Int): DatevFormatWriter? = when (versionNumber) {
        // Only version 700 has a writer.
        700 -> DatevExtfV700Writer
        else -> null
    }

    /**
     * This checks the supported list, not forVersion, so both must name the same versions.
     */
    fun isSupported(versionNumber: Int): Boolean = supported.any { it.versionNumber == versionNumber }
}
