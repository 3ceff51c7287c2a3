package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

/**
 * Kopie aller für den Ausdruck relevanten Papier-Einstellungen.
 */
@Serializable
data class LetterpaperSnapshot(
    val firstFile: String,
    val followFile: String? = null,
    val showReturnLine: Boolean = false,
    val firstTopMm: Float = 50f,
    val followTopMm: Float = 27f,
    val bottomMm: Float = 270f,
    val leftMm: Float = 25f,
    val rightMm: Float = 20f,
    val mandatoryFooter: Boolean = false,
    val bankDetailsPrinted: Boolean = true,
)
