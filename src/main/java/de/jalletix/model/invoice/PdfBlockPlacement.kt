package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

/**
 * Freie Positionierung eines Dokumentblocks. Werte in Millimetern.
 * `null` = keine Positionsüberschreibung.
 *
 * `visible` steuert die Sichtbarkeit des Blocks; `null` = nicht gesetzt.
 */
@Serializable
data class PdfBlockPlacement(
    val xMm: Float? = null,
    val yMm: Float? = null,
    val widthMm: Float? = null,
    val visible: Boolean? = null,
) {
    /**
     * True only when all four fields are null; a placement that sets only visible is neither
     * default nor positioned.
     */
    val isDefault: Boolean get() = xMm == null && yMm == null && widthMm == null && visible == null

    /** Mindestens eine Positions- oder Breitenangabe ist gesetzt. */
    val isPositioned: Boolean get() = xMm != null || yMm != null || widthMm != null
}
