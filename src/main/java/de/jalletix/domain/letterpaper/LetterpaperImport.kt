/*
 * Holds the text notes for a letterpaper import as a plain list.
 */
package de.jalletix.domain.letterpaper

data class LetterpaperImport(
    val notes: List<String>,
)
