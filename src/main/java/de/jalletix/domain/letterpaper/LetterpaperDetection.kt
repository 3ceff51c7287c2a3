/*
 * Carries a detection result: a checkable flag plus lists of found and missing strings.
 */
package de.jalletix.domain.letterpaper

data class LetterpaperDetection(
    val checkable: Boolean,
    val found: List<String>,
    val missing: List<String>,
)
