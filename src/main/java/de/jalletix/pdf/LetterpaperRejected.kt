package de.jalletix.pdf

/**
 * Thrown when a letterpaper cannot be used as a background.
 */
internal class LetterpaperRejected(message: String) : Exception(message)
