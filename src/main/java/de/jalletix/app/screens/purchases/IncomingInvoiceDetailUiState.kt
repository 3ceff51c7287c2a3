package de.jalletix.app.screens.purchases

import de.jalletix.data.Account
import de.jalletix.data.Supplier

/**
 * UI-State für den Erfassungs-Screen einer Eingangsrechnung.
 * Beträge werden als String geführt.
 */
data class IncomingInvoiceDetailUiState(
    val loading: Boolean = true,
    val isNew: Boolean = false,
    val id: String? = null,
    val supplierName: String = "",
    val supplierNumber: String = "",
    val supplierCity: String = "",
    val supplierContact: String = "",
    val supplierVatId: String = "",
    val invoiceNumber: String = "",
    val invoiceDate: String = "",
    val dueDate: String = "",
    val account: String = "",
    val accountId: String? = null,
    val vatRateLabel: String = "19 %",
    val notes: String = "",
    val net: String = "",
    val vat: String = "",
    val gross: String = "",
    val lines: List<IncomingInvoiceLineRow> = emptyList(),
    // Anhang-Readout
    val formatLabel: String = "PDF",
    val isEinvoice: Boolean = false,
    val validationChecks: List<ValidationCheckRow> = emptyList(),
    // Picklisten: Konten und Lieferanten
    val payableAccounts: List<Account> = emptyList(),
    val suppliers: List<Supplier> = emptyList(),
    val paymentStatus: String = "OPEN",
    val documentId: String? = null,
    val journalEntryId: String? = null,
    val buyer: BuyerCompanyInfo = BuyerCompanyInfo("", ""),
    val toast: String? = null,
) {
    /** Gebucht (Journaleintrag vorhanden) → gesperrt. */
    val isLocked: Boolean get() = journalEntryId != null
}
