package de.jalletix.domain.reporting

import de.jalletix.pdf.ReportPdfDocument

/**
 * Die fertigen Berichtsdaten in zwei Fassungen, als PDF und als CSV, dazu der Dateiname ohne
 * Endung.
 */
data class ReportExport(val fileStem: String, val pdf: ReportPdfDocument, val csv: String)
