/*
 * Declares every piece of fixed text the accounting screens use, as read-only String properties:
 * journal, booking dialog, accounts, ledger and open items. The shared accountingStrings value is
 * typed as this interface and bound to DeAccountingStrings, so code reading it sees only these
 * members. No property takes an argument. Any count, amount or name shown next to this text must
 * therefore be joined in by the caller, which is why several entries come as prefix, middle or
 * suffix parts.
 */
package de.jalletix.app.screens.accounting

/**
 * Sammlung aller UI-Strings für das Buchhaltungs-Modul.
 */
interface AccountingStringsSpec {
    // -- Buchen-Seite ----------------------------------------------------------
    val journalSubtitle: String
    /**
     * Every property added to this interface must also be implemented by DeAccountingStrings,
     * because that object is assigned to an AccountingStringsSpec value and cannot be abstract.
     */
    val journalSecondaryCreate: String

    /**
     * Column headers for the journal table only. The ledger and open-item tables have their own
     * ledgerCol and opCol sets, so renaming one set leaves the others unchanged.
     */
    val colDate: String
    val colDocument: String
    val colText: String
    val colDebit: String
    val colCredit: String
    val colTax: String
    val colAmount: String
    val colStatus: String

    /**
     * Three status labels, one each for draft, final and reversed entries.
     */
    val statusDraft: String
    val statusFinal: String
    val statusReversed: String

    /**
     * Two fixed pieces of the footer text. The figures placed around them are not stored here.
     */
    val footerBalancedPrefix: String
    val footerBalancedMiddle: String

    // Filter-Leiste
    val filterButton: String
    val searchPlaceholder: String
    val filterFrom: String
    val filterTo: String
    val filterAccount: String
    val filterAccountAny: String
    val filterPartnerType: String
    val filterPartnerAny: String
    val filterPartnerCustomer: String
    val filterPartnerSupplier: String
    val filterPartner: String
    val filterTaxCode: String
    val filterTaxCodeAny: String
    val filterAmountMin: String
    val filterAmountMax: String
    val filterStatus: String
    val filterStatusAll: String
    val filterReset: String
    val filterOnlyUnreviewed: String

    /**
     * The bulk prefix and suffix hold only the words around a selection count. The number itself
     * is never part of these strings.
     */
    val entriesCountSuffix: String
    val loadMore: String
    val bulkSelectedPrefix: String
    val bulkSelectedSuffix: String
    val bulkExportCsv: String
    val bulkMarkReviewed: String
    val bulkMarkUnreviewed: String
    val bulkExportedToast: String
    val bulkReviewedToast: String
    val colReviewed: String

    // -- Buchungs-Modal -------------------------------------------------------
    val newBookingTitle: String
    val bookingTitlePrefix: String
    val chipDraft: String

    // Vorlage
    val templateLabel: String
    val templatePlaceholder: String

    /**
     * One label per booking template. A new template needs a new property here and an
     * implementation in DeAccountingStrings.
     */
    val templateBankFee: String
    val templatePrivateWithdrawal: String
    val templatePrivateDeposit: String
    val templateOfficeSuppliesCash: String
    val templateCustomerPayment: String
    val templateSupplierPayment: String

    // Meta-Zeile
    val metaBookingDate: String
    val metaDocumentDate: String
    val metaDocument: String
    val metaPeriod: String
    val metaText: String
    val textPlaceholder: String

    // Splitt-Tabelle
    val addLine: String

    // Verprobung
    val balanceOk: String
    /**
     * Balance check texts: a message for the balanced case, another for the empty case, and a
     * prefix and suffix for wrapping a difference value.
     */
    val balanceDiffPrefix: String
    val balanceDiffSuffix: String
    val balanceEmpty: String

    // Footer
    val saveDraft: String
    /**
     * The storno confirmation is built from four separate texts: title, body and two button
     * labels.
     */
    val finalize: String
    val createStorno: String
    val stornoConfirmTitle: String
    val stornoConfirmBody: String
    val stornoConfirmCancel: String
    val stornoConfirmAction: String

    // Tab Beleg
    val belegTitle: String
    val belegPlaceholderNone: String
    val belegPlaceholderPrefix: String
    val belegLinkButton: String
    val belegOpenButton: String
    val belegDropHint: String

    // Tab Protokoll
    val protokollTitle: String
    val protokollEmpty: String
    val protokollCreatedFromPrefix: String
    val protokollFinalized: String
    val protokollReversed: String

    // Konto-Picker
    val accountPickerPlaceholder: String
    /**
     * The account picker has two placeholders: one for the closed field and one for its search
     * input.
     */
    val accountPickerSearchPlaceholder: String

    // Steuer-Picker
    val taxCodeNone: String

    // Toasts
    val draftSavedToast: String
    /**
     * Toast messages. Each is a fixed sentence with no slot for entry data.
     */
    val finalizedToast: String
    val stornoCreatedToast: String

    val removeLine: String

    // -- Konten-Seite ---------------------------------------------------------
    val kontenSubtitle: String
    val kontenNoSelection: String
    val kontenSearchPlaceholder: String

    /**
     * Labels for the account detail panel, including the tooltip text tied to the active flag.
     */
    val kontenClassLabel: String
    val kontenActiveLabel: String
    val kontenInactiveTag: String
    val kontenActiveTooltipUsed: String
    val kontenLabelFieldLabel: String
    val kontenLabelPlaceholder: String
    val kontenCreateButton: String

    /**
     * Texts for the dialog that creates an account, including its cancel and save buttons.
     */
    val kontenCreateModalTitle: String
    val kontenCreateNumber: String
    val kontenCreateName: String
    val kontenCreateType: String

    val kontenCreateCancel: String
    val kontenCreateSave: String

    // -- Hauptbuch ------------------------------------------------------------
    val ledgerColDate: String
    /**
     * The ledger has its own balance column and footer label, kept separate from the journal
     * columns above.
     */
    val ledgerColDocument: String
    val ledgerColText: String
    val ledgerColCounter: String
    val ledgerColDebit: String
    val ledgerColCredit: String
    val ledgerColBalance: String
    val ledgerFooterBalance: String
    val ledgerEmpty: String
    val selectAccountEmptyTitle: String
    val selectAccountEmptySubtitle: String
    val postingsCountSuffix: String

    // -- Offene Posten --------------------------------------------------------
    val opSegmentReceivables: String
    val opSegmentPayables: String

    /**
     * Five aging bucket labels. agingItemsSuffix below supplies the words after a bucket's item
     * count.
     */
    val agingNotDue: String
    val aging1to30: String
    val aging31to60: String
    val aging61to90: String
    val aging90plus: String

    val agingItemsSuffix: String

    val opColDocument: String
    val opColPartner: String
    val opColDate: String
    val opColDue: String
    val opColAmount: String
    val opColPaid: String
    val opColOpen: String
    val opColOverdueDays: String

    /**
     * The payment action label, the empty-list text and the confirmation toast for the open-items
     * view.
     */
    val opActionRecordPayment: String
    val opEmpty: String
    val paymentRecordedToast: String
}
