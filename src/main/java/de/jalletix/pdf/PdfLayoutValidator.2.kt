package de.jalletix.pdf

import de.jalletix.model.invoice.PdfLayoutBlock

/**
 * German labels for user-facing text. The exhaustive when stops compiling if a block is added
 * without a label.
 */
fun PdfLayoutBlock.germanName(): String = when (this) {
    PdfLayoutBlock.LOGO -> "Logo"
    PdfLayoutBlock.COMPANY_HEADER -> "Firmenkopf"
    PdfLayoutBlock.SENDER_LINE -> "Absenderzeile"
    PdfLayoutBlock.INFO_BLOCK -> "Infoblock"
    PdfLayoutBlock.TITLE -> "Titel"
    PdfLayoutBlock.INTRO_TEXT -> "Einleitungstext"
    PdfLayoutBlock.FOOTER -> "Fußzeile"
    PdfLayoutBlock.PAGE_NUMBER -> "Seitenzahl"
    PdfLayoutBlock.FOLD_MARKS -> "Falzmarken"
    PdfLayoutBlock.ADDRESS -> "Adressfenster"
    PdfLayoutBlock.BODY -> "Tabelle und Texte"
    PdfLayoutBlock.HEADER -> "Kopfzeile der Folgeseiten"
}
