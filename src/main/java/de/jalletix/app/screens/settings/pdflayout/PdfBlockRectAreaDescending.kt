/*
 * Orders block rectangles by area, largest first, by swapping the arguments to compareValues.
 */
package de.jalletix.app.screens.settings.pdflayout

import de.jalletix.pdf.PdfBlockRect

internal class PdfBlockRectAreaDescending : Comparator<PdfBlockRect> {
    override fun compare(a: PdfBlockRect, b: PdfBlockRect): Int =
        compareValues(b.widthMm * b.heightMm, a.widthMm * a.heightMm)
}
