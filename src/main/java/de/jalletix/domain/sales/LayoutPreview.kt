package de.jalletix.domain.sales

import de.jalletix.pdf.PdfLayoutIssue
import de.jalletix.pdf.PdfLayoutMeasure

/** Ergebnis der Layout-Vorschau: das PDF, die Messung und die Beanstandungen. */
class LayoutPreview(
    val pdf: ByteArray,
    val measure: PdfLayoutMeasure,
    val issues: List<PdfLayoutIssue>,
)
