/*
 * Renders a card telling the user whether a sales document can be exported as an e-invoice. It
 * reads only the given SalesEditorUiState: the document's export format picks the branch, the
 * signed flag picks the PDF message, and the stored readiness report chooses between a pending
 * note, an error list and a success line.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import de.jalletix.app.util.EnlargeButton
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

@Composable
private fun EInvoiceCheckCard(state: SalesEditorUiState) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val document = state.document
    // A missing document counts as PDF, so the card shows the PDF messages and never a readiness
    // report.
    val exportFormat = document?.exportFormat ?: SalesExportFormat.PDF

    Card(elevation = 0.dp) {
        rdSectionTitle("E-Rechnung")
        rdHint("Pruefen Sie vor dem Export, ob das Dokument XRechnung oder ZUGFeRD erzeugt werden kann.")
        if (exportFormat == SalesExportFormat.PDF) {
            if (state.isSigned) {
                rdHint("Signierte PDFs bleiben optisch gleich. Die XRechnung wird separat archiviert.")
            } else {
                Text("PDF-Rendering ist aktiv.", style = typography.caption, color = colors.muted)
            }
        } else {
            val readiness = state.eInvoiceReadiness
            // Readiness stays null until a check has run, so a non-PDF format on its own shows
            // only the pending note.
            if (readiness == null) {
                Text(
                    "Noch keine Pruefung ausgefuehrt. Der Pruefbericht erscheint nach dem naechsten Speichern oder Export.",
                    style = typography.caption,
                    color = colors.muted
                )
            } else if (readiness.errors.isNotEmpty()) {
                // Each error gets its own warn-coloured line, and any error hides the success line
                // even when usedMiniatureFallback is set.
                readiness.errors.forEach { Text(it, style = typography.caption, color = colors.warn) }
            } else {
                Text(
                    "E-Rechnung ist technisch exportierbar${if (readiness.usedMiniatureFallback) " (Miniatur-Fallback aktiv)." else "."}",
                    style = typography.caption,
                    color = colors.ok
                )
            }
        }
    }
}
