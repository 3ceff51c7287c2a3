package de.jalletix.app.screens.settings.pdflayout

import de.jalletix.model.invoice.PdfBlockPlacement
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock

/**
 * The layout a reset goes back to: the defaults, or with a letterhead the draft's body and page
 * margins plus only the info block's height and the sender line's visibility.
 */
fun resetTarget(draft: PdfLayout, letterhead: Boolean): PdfLayout {
    // Without a letterhead every block placement and margin is dropped.
    if (!letterhead) return PdfLayout()
    val current = draft.normalized()
    return PdfLayout(
        blocks = listOfNotNull(
            current.block(PdfLayoutBlock.INFO_BLOCK).yMm?.let { PdfLayoutBlock.INFO_BLOCK to PdfBlockPlacement(yMm = it) },
            current.block(PdfLayoutBlock.SENDER_LINE).visible?.let {
                // Only a set visibility carries over. A null one stays unset, and defaultShown
                // then hides the sender line under a letterhead.
                PdfLayoutBlock.SENDER_LINE to PdfBlockPlacement(visible = it)
            },
        ).toMap(),
        bodyLeftMm = current.bodyLeftMm,
        bodyWidthMm = current.bodyWidthMm,
        followTopMm = current.followTopMm,
        bottomMm = current.bottomMm,
    ).normalized()
}
