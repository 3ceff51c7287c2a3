package de.jalletix.app.navigation

/**
 * Typisierte Navigations-Routen.
 */
sealed interface Route {
    // ── Top Level ────────────────────────────────────────────────────────────
    data object Dashboard : Route
    /**
     * Routes without parameters are data objects, so each is a single instance with a readable
     * toString. Routes that carry parameters are data classes and compare by all their fields.
     */
    data object Analysis : Route

    // ── Vorgänge ─────────────────────────────────────────────────────────────
    data object Quotes : Route
    data object Orders : Route
    data object DeliveryNotes : Route
    data object Invoices : Route
    data object CreditNotes : Route
    data object Dunning : Route

    // ── Eingangsbelege ───────────────────────────────────────────────────────
    data object IncomingInvoices : Route
    /**
     * [selectFileName] wählt nach dem Laden genau diesen Beleg aus.
     */
    data class Receipts(val selectFileName: String? = null) : Route

    /**
     * [openQuickEntry] öffnet beim Betreten direkt den Schnellerfassungs-Dialog.
     */
    data class Expenses(val openQuickEntry: Boolean = false) : Route

    // ── Stammdaten ───────────────────────────────────────────────────────────
    data object Customers : Route
    data object Suppliers : Route
    data object Items : Route

    // ── Dokumente ────────────────────────────────────────────────────────────
    /**
     * [initialCategory] filtert den Archiv-Screen beim Eintritt auf diese
     * DocumentCategory. [triggerIntegrityCheck] startet beim Eintritt sofort
     * den Integritäts-Scan. [openViewerForFileName] öffnet nach dem Laden
     * genau diese Datei direkt im Viewer.
     */
    data class Documents(
        val initialCategory: String? = null,
        val triggerIntegrityCheck: Boolean = false,
        val openViewerForFileName: String? = null,
    ) : Route

    // ── Bank & Geld ──────────────────────────────────────────────────────────
    data class Banking(val tab: BankingTab = BankingTab.Reconciliation) : Route

    // ── Steuer ───────────────────────────────────────────────────────────────
    data class Tax(val tab: TaxTab = TaxTab.Ustva) : Route

    // ── Auswertungen ─────────────────────────────────────────────────────────
    data class Reports(val tab: ReportsTab = ReportsTab.Eur) : Route

    // ── Einstellungen ────────────────────────────────────────────────────────
    data class Settings(val section: SettingsSection = SettingsSection.Company) : Route

    /** PDF-Layout-Editor. */
    data object PdfLayoutEditor : Route

    // ── Buchhaltung ──────────────────────────────────────────────────────────
    data class Accounting(val tab: AccountingTab = AccountingTab.Journal) : Route

    // ── Belegeditoren ────────────────────────────────────────────────────────
    data class SalesDocumentEditor(
        val type: SalesDocumentType,
        val id: String? = null, // null bedeutet: neu anlegen
        /** Kundenvorbefüllung für neue Belege. */
        val customerId: String? = null,
        /** Voraussichtlicher Titel während des Ladens. */
        val displayLabel: String? = null,
    ) : Route

    /**
     * In these editor routes both fields default to null, so a call with no arguments is valid.
     * Because they are data classes, displayLabel takes part in equals and hashCode, so the same
     * id with a different label is a different route.
     */
    data class IncomingInvoiceDetail(
        val id: String? = null,
        /** Voraussichtlicher Titel während des Ladens. */
        val displayLabel: String? = null,
    ) : Route
    /**
     * This has the same fields as IncomingInvoiceDetail but is a separate type. Since Route is
     * sealed, an exhaustive when over Route must handle each of these editors on its own.
     */
    data class ExpenseEditor(
        val id: String? = null,
        /** Voraussichtlicher Titel während des Ladens. */
        val displayLabel: String? = null,
    ) : Route
    data class CustomerEditor(
        val id: String? = null,
        /** Voraussichtlicher Titel während des Ladens. */
        val displayLabel: String? = null,
    ) : Route
    data class SupplierEditor(
        val id: String? = null,
        /** Voraussichtlicher Titel während des Ladens. */
        val displayLabel: String? = null,
    ) : Route
    data class ItemEditor(
        val id: String? = null,
        /** Voraussichtlicher Titel während des Ladens. */
        val displayLabel: String? = null,
    ) : Route
    data class BookingEditor(
        val id: String? = null,
        /** Voraussichtlicher Titel während des Ladens. */
        val displayLabel: String? = null,
    ) : Route

    // ── Bank-Import ──────────────────────────────────────────────────────────
    data object BankImportWizard : Route

    // ── Ersteinrichtung & Wiederherstellung ─────────────────────────────────
    data object CompanySetupWizard : Route
    data object Welcome : Route
    data object RestoreWizard : Route

    /**
     * CSV-Kontaktimport für die gewählte [entity].
     */
    data class ContactsCsvImportWizard(val entity: ContactImportEntity) : Route
    /** Artikel-Katalogimport. */
    data object CatalogCsvImportWizard : Route
    /** DATEV-Export-Dialog. */
    data object DatevExportDialog : Route
}
