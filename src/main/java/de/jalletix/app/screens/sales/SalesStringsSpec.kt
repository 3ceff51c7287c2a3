package de.jalletix.app.screens.sales

import de.jalletix.domain.numbering.NumberSequenceDocType

/** String contract for the sales-document editor + document center. */
internal interface SalesStringsSpec {
    // Document center
    val filterPlaceholder: String
    val filterButton: String
    val allTab: String
    /**
     * Takes the raw count so each language can pick its own plural form, including for 0 and 1.
     */
    val entriesCount: (Int) -> String

    // Editor chrome
    val backLabel: String
    val previewLabel: String
    val finalizeLabel: String
    val duplicateLabel: String
    val changeCustomerLabel: String
    val addPositionLabel: String
    val addFromCatalogLabel: String
    val netLabel: String
    /**
     * Receives an already formatted string, so number formatting stays with the caller.
     */
    val vatLabel: (String) -> String
    /** total line label when no VAT is due. */
    val notTaxableLabel: String
    val grossTotalLabel: String
    val toPayLabel: String
    val autosavedLabel: (String) -> String
    /** info text for a finalized document. */
    val finalizedInfo: (number: String, date: String) -> String
    /**
     * Keyed by the concrete doc type, so implementations need wording for every
     * NumberSequenceDocType, including ABSCHLAGSRECHNUNG and SCHLUSSRECHNUNG, which the center
     * groups under invoices.
     */
    val newDocumentTitle: (NumberSequenceDocType) -> String
    val numberLabel: (NumberSequenceDocType) -> String
    val dateLabel: (NumberSequenceDocType) -> String
    val correctionButton: String

    // Builder — payment
    /** invoice builder: fallback button label when no due date is set yet. */
    val paymentTermsLabel: (days: Int) -> String
    /** invoice builder: button label when a due date is set. */
    val paymentTermsWithDate: (days: Int, date: String) -> String
    /** invoice builder: greyed placeholder when no delivery/service period is given. */
    val servicePeriodPlaceholder: String

    // Builder — addresser block / customer meta
    val zHd: (String) -> String
    val vatIdLine: (String) -> String
    val taxNumberLine: (String) -> String

    // Builder — totals
    val vatRowLabel: (kindLabel: String) -> String

    // Preview modal
    val previewDraftTitle: String
    val previewDateLabel: String
    val previewServiceLabel: String
    val previewNet: String
    val previewVat: String
    val previewTotal: String
    /**
     * The value arrives already formatted; this only adds the surrounding wording.
     */
    val previewPayableUntil: (value: String) -> String
    val previewVatIdLine: (vatId: String) -> String

    // E-invoice check
    val einvoiceFormatLabel: (format: String) -> String
    val einvoicePdfTitle: String
    val einvoicePdfBody: String
    val einvoiceOkTitle: String
    val einvoiceOkBody: String
    val einvoiceLeitwegTitle: String
    val einvoiceLeitwegBody: String
    val einvoiceSumsTitle: String
    val einvoiceSumsBody: String

    // Finalize modal
    val finalizeModalBookingRevenue: (amount: String) -> String
    val finalizeModalBookingReceivables: String

    // "Weiteres" action modal
    val furtherProcessingTitle: String

    /** chip rendered next to a still-draft document title. */
    val draftChip: String

    // Live-preview chrome
    val introTextLabel: String
    /** label of a text template. */
    val templateLabel: (name: String) -> String

    val positionHeader: String
    val descriptionHeader: String
    val quantityHeader: String
    val unitHeader: String
    val unitPriceHeader: String
    val vatHeader: String
    val netHeader: String

    /**
     * Gets the number of positions, so the text can agree in number with it.
     */
    val positionsWithoutPricesLabel: (positions: Int) -> String

    // Section headers
    val customerLabel: String
    val supplierLabel: String

    // Finalize modal
    val finalizeModalTitle: (NumberSequenceDocType) -> String
    /**
     * Like the title, this receives the concrete doc type and must cover every enum value.
     */
    val finalizeModalIntro: (NumberSequenceDocType) -> String
    val finalizeModalOutro: String
    val finalizeModalGross: String
    val finalizeModalBooking: String
    /**
     * Both arguments are display strings; the number may be the pending placeholder when none is
     * assigned yet.
     */
    val finalizeModalBookingText: (number: String, customer: String) -> String
    val cancelLabel: String
    val confirmFinalizeLabel: String

    // Export formats
    val formatPdf: String
    val formatXRechnung: String
    val formatZugferd: String

    // Document center — status chips
    val statusDraft: String
    /**
     * statusLabel shows both FINALIZED and SENT as statusOpen, so this chip text is what users see
     * for either.
     */
    val statusOpen: String
    val statusPartiallyPaid: String
    val statusPaid: String
    val statusOverdue: String
    val statusCancelled: String
    val statusCredited: String
    val statusAccepted: String
    val statusRejected: String
    val statusExpired: String
    val statusSent: String
    val statusFinalized: String

    // Detail modal
    val metaNumber: String
    val metaDate: String
    val metaServicePeriod: String
    val metaDueDate: String
    val metaValidUntil: String
    val metaOutputFormat: String
    val metaOrder: String
    val metaDeliveryDate: String
    val metaReference: String
    val metaReason: String
    /** "Mahnstufe" row. */
    val metaDunningLevel: String
    /** "Überfällig seit" row. */
    val metaOverdueSince: String
    /** "Neue Fälligkeit" row. */
    val metaNewDueDate: String
    /** shown while a document has no number yet. */
    val numberPending: String
    val einvoiceCheckTitle: String
    val einvoiceUnavailable: String
    /** invoice editor: record a payment for the receivable. */
    val actionRecordPayment: String
    /** invoice editor: create a dunning (Mahnung) for a receivable. */
    val actionCreateDunning: String
    val actionCreateCorrection: String
    val actionToOrder: String
    val actionToInvoice: String
    val actionToAbschlag: String
    val actionToDeliveryNote: String
    val actionToSchlussrechnung: String
    val actionOpenOriginal: String
    val actionMarkDelivered: String
    val actionCreatePdf: String
    val actionMarkSent: String
    val exportAs: (format: String) -> String

    // PDF preview screen
    val pdfPreviewTitle: String
    val pdfPreviewPrint: String
    val pdfPreviewSaveAs: String
    val pdfPreviewClose: String
    /**
     * Receives the page position and the page count; the wording decides how they read together.
     */
    val pdfPreviewPage: (index: Int, total: Int) -> String

    // Batch dunning run
    val dunningRunStartButton: String
    val dunningRunTitle: String
    val dunningRunSubtitle: String
    val dunningRunEmpty: String
    val dunningRunCreate: String
    /**
     * The day count is a Long, so callers pass it without narrowing to Int.
     */
    val dunningRunOverdueDays: (days: Long) -> String

    // Recurring templates (Wiederkehrende Rechnungen)
    val recurringDialogTitle: String
    val recurringDialogSubtitle: String
    val recurringDialogEmpty: String
    val recurringDialogGenerateDue: String
    val recurringDialogNextRun: (date: String) -> String
    /** button opening the recurring dialog. */
    val recurringButton: String
}
