package de.jalletix.app.screens.sales

import androidx.compose.ui.graphics.ImageBitmap
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.model.invoice.InvoiceDocument

/**
 * UI-Zustand des Editors fuer Verkaufsbelege (Angebot, Auftrag, Lieferschein,
 * Rechnungen usw.), abhaengig vom [NumberSequenceDocType].
 */
data class SalesEditorUiState(
    val loading: Boolean = true,
    val docType: NumberSequenceDocType = NumberSequenceDocType.RECHNUNG,
    val documentId: String? = null,
    val document: SalesDocument? = null,
    val customerName: String = "Kunde wählen…",
    val customerNumber: String = "—",
    val customerAddress: String = "",
    val customerTaxLine: String = "",
    val lines: List<SalesEditorLineUi> = emptyList(),
    val netText: String = "0,00 €",
    val vatRows: List<Pair<String, String>> = emptyList(),
    val grossText: String = "0,00 €",
    /** Vorschau der Belegnummer; "" solange noch keine Vorschau vorliegt. */
    val previewNumber: String = "",
    val servicePeriodText: String = "",
    val paymentDays: Int = 14,
    val paymentTermsText: String = "",
    val savedText: String = "",
    val finalizedText: String = "",
    val bookingText: String? = null,
    val preview: InvoiceDocument? = null,
    /** Vorschaubild der PDF oder null. */
    val pdfThumbnail: ImageBitmap? = null,
    val pdfPageCount: Int = 0,
    val checks: List<EInvoiceCheckRow> = emptyList(),
    val correctedNumber: String? = null,
    /** Die Bytes der gerenderten PDF-Datei oder null. */
    val pdfBytes: ByteArray? = null,
    val showFinalizeModal: Boolean = false,
    val showPdfPreview: Boolean = false,
    val message: String? = null,
    val busy: Boolean = false,
    /** Bereits in Rechnung gestellter Anteil des Auftrags. */
    val orderInvoicedFraction: Float = 0f,
    val orderInvoices: List<SalesDocument> = emptyList(),
) {
    /** Ohne geladenes Dokument gilt der Beleg als nicht festgeschrieben. */
    val isFinalized: Boolean get() = document != null && document.status != SalesDocStatus.DRAFT
    /**
     * Only LIEFERSCHEIN hides prices. Every other type, including ones added to the enum later,
     * shows them unless excluded here.
     */
    val showPrices: Boolean get() = docType != NumberSequenceDocType.LIEFERSCHEIN
    /**
     * True only for RECHNUNG, ABSCHLAGSRECHNUNG and SCHLUSSRECHNUNG. Every other doc type yields
     * false, so any newly added invoice type must be listed here explicitly. With the default
     * docType RECHNUNG, a fresh state already counts as an invoice.
     */
    val isInvoiceFamily: Boolean
        get() = docType == NumberSequenceDocType.RECHNUNG ||
            docType == NumberSequenceDocType.ABSCHLAGSRECHNUNG ||
            docType == NumberSequenceDocType.SCHLUSSRECHNUNG
}
