package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

/**
 * Adressfensterform für das Briefumschlag-Sichtfenster im PDF.
 *
 * Bestimmt Position und Höhe des Empfängeradressfensters im ausgegebenen PDF.
 *
 * @property windowTopMm Abstand des Sichtfensters von der Seitenoberkante (mm).
 * @property windowHeightMm Höhe des Sichtfensters (mm).
 */
@Serializable
public enum class PdfAddressForm(
    public val windowTopMm: Float,
    public val windowHeightMm: Float,
) {
    /** Form B — Oberkante 45 mm, Höhe 45 mm. */
    FORM_B(windowTopMm = 45f, windowHeightMm = 45f),

    /** Form A — Oberkante 27 mm, Höhe 40 mm. */
    FORM_A(windowTopMm = 27f, windowHeightMm = 40f),
}
