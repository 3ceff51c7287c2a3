package de.jalletix.pdf

/**
 * Eine Spalte der Berichtstabelle.
 * @property header Kopfzeile.
 * @property weight Relative Breite.
 * @property align Ausrichtung der Zellen.
 * @property mono Zellen in der Monospace-Schrift.
 */
data class ReportPdfColumn(
    val header: String,
    val weight: Float = 1f,
    val align: ReportAlign = ReportAlign.LEFT,
    val mono: Boolean = false,
)
