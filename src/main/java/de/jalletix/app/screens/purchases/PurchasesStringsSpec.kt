/*
 * Declares every user-facing string for the purchases screens: the invoice list, the invoice
 * preview and its side panel, the receipts workflow, the quick-expense view and its entry modal.
 * Each implementation supplies one complete set of texts, so screens read labels through this
 * interface rather than hard-coding them. Nearly all members are plain read-only properties.
 * checkDuplicateSub is a function because its text depends on the invoice number and date passed
 * to it.
 */
package de.jalletix.app.screens.purchases

/**
 * Strings used by the purchases screens.
 */
interface PurchasesStringsSpec {
    // List screen
    val listTitle: String
    val listSubtitle: String
    val primaryCreate: String
    val secondaryOpenEinvoice: String
    val colSupplier: String
    val colNumber: String
    val colDate: String
    val colDue: String
    val colFormat: String
    val colAccount: String
    val colGross: String
    val colStatus: String
    val footerOpenPayables: String
    /**
     * Six status labels for the list, from statusOpen to statusNeedsReview; each is a separate
     * property, so every implementation must provide text for all of them.
     */
    val statusOpen: String
    val statusPartiallyPaid: String
    val statusPaid: String
    val statusOverdue: String
    val statusCancelled: String
    val statusNeedsReview: String

    // Preview — top card
    val partyLabelSupplier: String
    val metaInvoiceNumber: String
    val metaInvoiceDate: String
    val metaDueDate: String
    val metaAccount: String

    // Structured-XML invoice intro
    val introStructured: String

    // Side panel
    val sideTitleEinvoice: String
    val sideTitlePdf: String
    val checkValidationPassed: String
    val checkValidationPassedSub: String
    val checkNoDuplicate: String
    val checkNoDuplicateSub: String
    val checkDuplicate: String
    /**
     * Callers pass number and date already as strings, so formatting them is the caller's job, and
     * the implementation only places them in its sentence.
     */
    fun checkDuplicateSub(number: String, date: String): String
    val checkNoStructuredData: String
    val checkNoStructuredDataSub: String
    val actionRecordPayment: String
    val actionLinkBankTransaction: String
    val finalizeBookAction: String
    val openOriginalAction: String
    val previewFootnote: String

    // Toasts
    val paymentRecordedToast: String
    val bookedToast: String

    // Reverse charge
    val reverseChargeToggle: String

    // Receipts workflow
    val receiptsTitle: String
    val receiptsSubtitle: String
    val importFolder: String
    val addReceipt: String
    val dropZoneTitle: String
    val dropZoneSubtitle: String
    val recognizedDataTitle: String
    val reviewBanner: String
    val fieldSupplier: String
    val fieldInvoiceNumber: String
    val fieldDate: String
    val fieldGross: String
    val fieldNet: String
    val fieldVat: String
    val fieldIban: String
    val fieldVatId: String
    val fieldAccount: String
    val fieldPayment: String
    val later: String
    val bookConfirmed: String
    /**
     * The prefix and suffix are separate strings; whatever text goes between them is joined by the
     * caller, unlike checkDuplicateSub, which takes its values as arguments.
     */
    val bookedSuccessPrefix: String
    val bookedSuccessSuffix: String
    val statusReady: String
    val statusReview: String
    val statusVatCheck: String
    val vatBanner: String
    val vatPickToast: String
    val fieldVatRate: String
    val vatPlaceholder: String
    val paymentPaid: String
    val statusBooked: String
    val originalUnchangedHash: String
    val emptyReceiptsTitle: String

    // File dialog title
    val fileDialogTitle: String

    // Quick-expense view
    val expensesTitle: String
    val expensesSubtitle: String
    val quickEntry: String
    val colMerchant: String
    val colCategory: String
    val colPaymentMethod: String
    val colVat: String
    val colDescription: String
    val statusDraft: String
    /**
     * This is a separate member from statusBooked, so an implementation may return different text
     * for each.
     */
    val statusBooked2: String
    // Modal labels
    val modalTitle: String
    val modalDate: String
    val modalMerchant: String
    val modalDescription: String
    val modalGross: String
    val modalVatRate: String
    val modalPaymentAccount: String
    val modalCategory: String
    val modalNet: String
    val modalVat: String
    val modalCancel: String
    val modalSave: String
    val modalSaveAndNext: String
    /**
     * paymentMethodBank labels the method that QuickExpenseFormState selects by default,
     * PaymentMethod.BANK.
     */
    val paymentMethodBank: String
    val paymentMethodCash: String
    val paymentMethodPrivate: String
}
