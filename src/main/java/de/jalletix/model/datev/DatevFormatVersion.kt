/*
 * Bundles a format version number with its booking and master-data sub-versions; the V700 preset
 * holds 700, 13 and 5.
 */
package de.jalletix.model.datev

data class DatevFormatVersion(
    val versionNumber: Int,
    val bookingFormatVersion: Int,
    val masterDataFormatVersion: Int,
) {
    companion object {
        val V700 = DatevFormatVersion(700, 13, 5)
    }
}
