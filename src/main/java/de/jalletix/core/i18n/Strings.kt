/*
 * Declares the application's UI texts as read-only String properties, grouped by screen area:
 * buttons, navigation, document statuses, sidebar, toolbar, welcome screen and wizards, module
 * tabs, settings sections, editor titles and dialogs. Any class implementing it must supply every
 * property, so each new property here needs a value in every implementation. Callers only read the
 * properties, and the interface keeps no state and needs no call order.
 */
package de.jalletix.core.i18n

/** UI-Texte der Anwendung. */
interface Strings {
    /**
     * Button captions, with one property for each action.
     */
    val btnSave: String
    val btnCancel: String
    val btnFinalize: String
    val btnExport: String
    val btnPreview: String
    val btnDelete: String
    val btnEdit: String
    val btnNew: String
    val btnClose: String

    /**
     * searchPlaceholder and the toolbarSearchPlaceholder further down are separate properties, so
     * the two texts can differ.
     */
    val searchPlaceholder: String
    val navDashboard: String

    /**
     * Section headings come first and the entries follow, but nothing here records which entry
     * belongs to which section.
     */
    val navSectionSales: String
    val navSectionPurchases: String
    val navSectionFinance: String
    val navSectionMasterData: String
    val navQuotes: String
    val navOrders: String
    val navDeliveryNotes: String
    val navInvoices: String
    val navCreditNotes: String
    val navDunning: String
    val navIncomingInvoices: String
    val navReceipts: String
    val navExpenses: String
    val navBanking: String
    val navAccounting: String
    val navTax: String
    val navReports: String
    val navCustomers: String
    val navSuppliers: String
    val navCatalog: String
    val navDocuments: String
    val navSettings: String

    /**
     * Status labels, one property each, and nothing here ties them to a status value.
     */
    val statusDraft: String
    val statusOpen: String
    val statusPartiallyPaid: String
    val statusPaid: String
    val statusOverdue: String
    val statusCancelled: String

    val appName: String

    /**
     * Two separate captions for revealing a file. The choice between them is made outside this
     * interface.
     */
    val revealInFinder: String
    val revealInExplorer: String
    val sidebarFiscalYearSkr: String
    val sidebarSecureStorage: String
    val sidebarLastBackup: String
    val sidebarUserLicense: String

    val toolbarSearchPlaceholder: String
    val toolbarOffline: String
    val notifications: String
    val companySwitcher: String

    val welcomeTitle: String
    val welcomeSubtitle: String
    val welcomeOpenDemoCompany: String
    val welcomeSetUpCompany: String
    val companySetupWizardTitle: String
    val restoreWizardTitle: String

    val bankingTabReconciliation: String
    val bankingTabTransactions: String
    val bankingTabAccounts: String
    val bankingTabImportHistory: String
    val bankImportWizardTitle: String

    val accountingTabJournal: String
    val accountingTabAccounts: String
    val accountingTabOpenItems: String

    val taxTabUstva: String
    val taxTabUstOverview: String

    val reportsTabEur: String
    val reportsTabRevenue: String
    val reportsTabExpenses: String
    val reportsTabProfit: String
    val reportsTabCashflow: String
    val reportsTabCustomers: String

    val settingsSectionCompany: String
    val settingsSectionNumberSequences: String
    val settingsSectionAccountingTax: String
    val settingsSectionBackup: String
    val settingsSectionAppearanceLanguage: String
    val settingsSectionLicense: String
    val settingsSectionAuditLog: String
    val settingsSectionData: String
    val settingsSectionFaq: String
    val settingsSectionNotifications: String
    val settingsSectionEmail: String

    val editorNewQuote: String
    val editorNewOrder: String
    val editorNewDeliveryNote: String
    val editorNewInvoice: String
    val editorNewCreditNote: String
    val editorNewDunning: String
    val editorIncomingInvoice: String
    val editorExpense: String
    val editorCustomer: String
    val editorSupplier: String
    val editorItem: String
    val editorBooking: String

    /**
     * These suffixes are kept apart from the editor titles above, so any combining of title and
     * suffix happens in calling code.
     */
    val editorNewSuffix: String
    val editorEditSuffix: String

    val datevExportDialogTitle: String

    /**
     * Title and subtitle pair for a placeholder view.
     */
    val placeholderTitle: String
    val placeholderSubtitle: String

    val commandPaletteTitle: String
    val commandPalettePlaceholder: String
    val notificationsEmpty: String
}
