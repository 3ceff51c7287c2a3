package de.jalletix.bankimport

/** Decoded statement text with the charset used and whether a byte order mark named it. */
data class DecodedText(
    val text: String,
    val encoding: String,
    val bomDetected: Boolean,
)
