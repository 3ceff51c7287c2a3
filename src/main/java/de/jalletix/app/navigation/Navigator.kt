package de.jalletix.app.navigation

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.jalletix.app.screens.catalog.CatalogStrings
import de.jalletix.app.screens.contacts.ContactsStrings
import de.jalletix.core.i18n.Strings
import de.jalletix.ui.components.Crumb

/**
 * Single source of truth for "what screen are we on".
 */
@Stable
class Navigator(start: Route = Route.Dashboard) {
    /**
     * The stack is never empty: back pops only above one entry, and resetTo re-adds after clear.
     * This keeps last() in current safe.
     */
    private val backStack = mutableStateListOf(start)
    val current: Route get() = backStack.last()
    val canGoBack: Boolean get() = backStack.size > 1

    /**
     * Optional "you have unsaved work" guard. Returns true if it consumed [onProceed] (e.g.
     * showed a prompt); the navigator then waits for [onProceed] to be invoked on confirm.
     */
    var leaveGuard: ((onProceed: () -> Unit) -> Boolean)? = null
    val hasLeaveGuard: Boolean get() = leaveGuard != null

    /** Run a leave-guarded navigation; defers the action if a guard claims it. */
    private fun guarded(action: () -> Unit) {
        val guard = leaveGuard
        // The confirm callback clears the guard before acting, so one confirmation passes once. A
        // guard returning false lets the action run now and stays set.
        if (guard != null && guard.invoke { leaveGuard = null; action() }) return
        action()
    }

    /** Navigate away from the current screen, gated by the unsaved-changes guard. */
    fun leaving(action: () -> Unit) = guarded(action)

    /**
     * Floating overlay drawn above the current screen (e.g. the DATEV export dialog).
     * Does not touch the back stack, so the underlying screen stays visible behind.
     */
    var overlay by mutableStateOf<Route?>(null)
        private set

    fun push(route: Route) {
        // This dialog only sets overlay and never enters the back stack.
        if (route == Route.DatevExportDialog) {
            // Opening a dialog never discards editor work → no leave-guard.
            overlay = route
        } else {
            guarded { backStack += route }
        }
    }

    /** Swap the top route (detail → edit) without growing the stack. */
    fun replace(route: Route) = guarded { backStack[backStack.lastIndex] = route }

    fun back() {
        when {
            // An open overlay is closed first, leaving the stack untouched. At the root with no
            // overlay, back does nothing.
            overlay != null -> overlay = null
            canGoBack -> guarded { backStack.removeAt(backStack.lastIndex) }
        }
    }
    /** Close a floating overlay without touching the back stack. */
    fun dismissOverlay() { overlay = null }

    /**
     * Also closes any overlay, so the new root is not covered.
     */
    fun resetTo(route: Route) = guarded { backStack.clear(); backStack += route; overlay = null }
}

/**
 * Sidebar highlight for a [Route], or [SidebarKey.None] for routes that belong to no nav section.
 * The exhaustive `when` forces a decision for every new [Route].
 */
fun Route.sidebarKey(): SidebarKey = when (this) {
    // Object routes match by equality, and parameterised routes match with `is`. Every tab or
    // argument of a parameterised route therefore shares one sidebar key.
    Route.Dashboard -> SidebarKey.Dashboard
    Route.Analysis -> SidebarKey.Analysis
    Route.Quotes -> SidebarKey.Quotes
    Route.Orders -> SidebarKey.Orders
    Route.DeliveryNotes -> SidebarKey.DeliveryNotes
    Route.Invoices -> SidebarKey.Invoices
    Route.CreditNotes -> SidebarKey.CreditNotes
    Route.Dunning -> SidebarKey.Dunning
    Route.IncomingInvoices -> SidebarKey.IncomingInvoices
    is Route.Receipts -> SidebarKey.Receipts
    is Route.Expenses -> SidebarKey.Expenses
    Route.Customers -> SidebarKey.Customers
    Route.Suppliers -> SidebarKey.Suppliers
    Route.Items -> SidebarKey.Items
    is Route.Documents -> SidebarKey.Documents
    is Route.Banking -> SidebarKey.Banking
    is Route.Accounting -> SidebarKey.Accounting
    is Route.Tax -> SidebarKey.Tax
    is Route.Reports -> SidebarKey.Reports
    // PDF layout editor is a sub-page of Settings (its crumbs lead back to Settings → Number
    // sequences), so it never gets its own sidebar slot.
    is Route.Settings, Route.PdfLayoutEditor -> SidebarKey.Settings
    // The first-company wizard and the cross-cutting Welcome screen are not part of any
    // navigation section.
    Route.CompanySetupWizard, Route.Welcome,
    // Restore wizard is not part of any navigation section.
    Route.RestoreWizard,
    // DATEV export is not part of any navigation section.
    Route.DatevExportDialog -> SidebarKey.None
    // Sales-document editors highlight the list section of their document type.
    is Route.SalesDocumentEditor -> when (type) {
        // This inner when is exhaustive over SalesDocumentType. It must name the same sections as
        // listRoute, so the highlighted section matches the editor's back target.
        SalesDocumentType.Quote -> SidebarKey.Quotes
        SalesDocumentType.Order -> SidebarKey.Orders
        SalesDocumentType.DeliveryNote -> SidebarKey.DeliveryNotes
        SalesDocumentType.Invoice -> SidebarKey.Invoices
        SalesDocumentType.CreditNote -> SidebarKey.CreditNotes
        SalesDocumentType.Dunning -> SidebarKey.Dunning
    }
    // The incoming-invoice detail and the expense editor sit under their list section.
    is Route.IncomingInvoiceDetail -> SidebarKey.IncomingInvoices
    is Route.ExpenseEditor -> SidebarKey.Expenses
    // Master-data editors sit under their list section so the sidebar highlights Customers /
    // Suppliers / Items while editing.
    is Route.CustomerEditor -> SidebarKey.Customers
    is Route.SupplierEditor -> SidebarKey.Suppliers
    is Route.ItemEditor -> SidebarKey.Items
    is Route.BookingEditor -> SidebarKey.Accounting
    // The bank import wizard keeps Banking highlighted, which matches its breadcrumb trail back to
    // Banking.
    Route.BankImportWizard -> SidebarKey.Banking
    is Route.ContactsCsvImportWizard ->
        if (entity == ContactImportEntity.Customer) SidebarKey.Customers else SidebarKey.Suppliers
    // The catalog import keeps Items highlighted, matching its crumbs back to the catalog.
    Route.CatalogCsvImportWizard -> SidebarKey.Items
}

/**
 * The breadcrumb trail for this route.
 *
 * Crumbs that carry a target route call [onCrumb] with it when clicked; crumbs without a target
 * are plain labels.
 */
fun Route.breadcrumbs(strings: Strings, onCrumb: (Route) -> Unit): List<Crumb> {
    // A crumb without a target still gets a click handler, but it does nothing. That makes it a
    // plain label, while the Crumb shape stays the same for every entry.
    fun crumb(label: String, target: Route? = null) = Crumb(label) { if (target != null) onCrumb(target) }
    // A null id means a record is being created, so the leaf reads "New". An existing record whose
    // label has not loaded yet shows an ellipsis instead.
    fun editorFallback(id: String?) = if (id == null) strings.editorNewSuffix else "…"
    // This when is exhaustive, so every new Route needs a breadcrumb trail here as well as a
    // sidebar key above.
    return when (val r = this) {
        Route.Dashboard -> listOf(crumb(strings.navDashboard))
        // This label is a literal, so it stays the same whatever Strings instance is passed.
        Route.Analysis -> listOf(crumb("Analyse"))
        // On list pages no crumb carries a target, so every crumb is a plain label. The section
        // crumb passes through sectionLabel, for example "FINANCE" becomes "Finance".
        Route.Quotes -> listOf(
            crumb(strings.navSectionSales.sectionLabel()),
            crumb(strings.navQuotes),
        )
        Route.Orders -> listOf(
            crumb(strings.navSectionSales.sectionLabel()),
            crumb(strings.navOrders),
        )
        Route.DeliveryNotes -> listOf(
            crumb(strings.navSectionSales.sectionLabel()),
            crumb(strings.navDeliveryNotes),
        )
        Route.Invoices -> listOf(
            crumb(strings.navSectionSales.sectionLabel()),
            crumb(strings.navInvoices),
        )
        Route.CreditNotes -> listOf(
            crumb(strings.navSectionSales.sectionLabel()),
            crumb(strings.navCreditNotes),
        )
        Route.Dunning -> listOf(
            crumb(strings.navSectionSales.sectionLabel()),
            crumb(strings.navDunning),
        )
        Route.IncomingInvoices -> listOf(
            crumb(strings.navSectionPurchases.sectionLabel()),
            crumb(strings.navIncomingInvoices),
        )
        is Route.Receipts -> listOf(
            crumb(strings.navSectionPurchases.sectionLabel()),
            crumb(strings.navReceipts),
        )
        is Route.Expenses -> listOf(
            crumb(strings.navSectionPurchases.sectionLabel()),
            crumb(strings.navExpenses),
        )
        Route.Customers -> listOf(
            crumb(strings.navSectionMasterData.sectionLabel()),
            crumb(strings.navCustomers),
        )
        Route.Suppliers -> listOf(
            crumb(strings.navSectionMasterData.sectionLabel()),
            crumb(strings.navSuppliers),
        )
        Route.Items -> listOf(
            crumb(strings.navSectionMasterData.sectionLabel()),
            crumb(strings.navCatalog),
        )
        is Route.Documents -> listOf(crumb(strings.navDocuments))
        is Route.Banking -> listOf(
            crumb(strings.navSectionFinance.sectionLabel()),
            crumb(strings.navBanking),
            crumb(bankingTabLabel(strings, r.tab)),
        )
        is Route.Accounting -> listOf(
            crumb(strings.navSectionFinance.sectionLabel()),
            crumb(strings.navAccounting),
            crumb(accountingTabLabel(strings, r.tab)),
        )
        is Route.Tax -> listOf(
            crumb(strings.navSectionFinance.sectionLabel()),
            crumb(strings.navTax),
            crumb(taxTabLabel(strings, r.tab)),
        )
        is Route.Reports -> listOf(
            crumb(strings.navSectionFinance.sectionLabel()),
            crumb(strings.navReports),
            crumb(reportsTabLabel(strings, r.tab)),
        )
        // Settings followed by the subsection that is actually open.
        is Route.Settings -> listOf(
            crumb(strings.navSettings),
            crumb(settingsSectionLabel(strings, r.section)),
        )
        // PDF layout editor sits three-deep: Settings → Number sequences → (this). Both
        // upper crumbs jump back to the Number sequences section; the leaf names the editor.
        Route.PdfLayoutEditor -> {
            // One Settings route serves as the target of both upper crumbs. Clicking either one
            // lands on the Number sequences section.
            val settings = Route.Settings(SettingsSection.NumberSequences)
            listOf(
                crumb(strings.navSettings, settings),
                crumb(settingsSectionLabel(strings, SettingsSection.NumberSequences), settings),
                crumb("Layout anpassen"),
            )
        }
        // Sales-document editors link back to their list; the leaf shows the open document or
        // the type's "New …" label.
        is Route.SalesDocumentEditor -> {
            val listRoute = r.type.listRoute()
            val listLabel = r.type.listLabel(strings)
            // A missing displayLabel falls back to the type's own "New …" label, not the generic
            // suffix. This happens whether or not the document already exists.
            val leaf = r.displayLabel ?: r.type.editorNewLabel(strings)
            listOf(
                crumb(strings.navSectionSales.sectionLabel(), listRoute),
                crumb(listLabel, listRoute),
                crumb(leaf),
            )
        }
        // The incoming-invoice detail links back to the list; the leaf names the open invoice.
        is Route.IncomingInvoiceDetail -> {
            // Both upper crumbs share this target. The leaf uses the generic "New" suffix whenever
            // no label is set, with no ellipsis case.
            val listRoute = Route.IncomingInvoices
            listOf(
                crumb(strings.navSectionPurchases.sectionLabel(), listRoute),
                crumb(strings.navIncomingInvoices, listRoute),
                crumb(r.displayLabel ?: strings.editorNewSuffix),
            )
        }
        // The expense editor links back to the expenses list; the leaf names the booking being
        // edited ("New" when it has no label).
        is Route.ExpenseEditor -> listOf(
            crumb(strings.navSectionPurchases.sectionLabel(), Route.Expenses()),
            crumb(strings.navExpenses, Route.Expenses()),
            crumb(r.displayLabel ?: strings.editorNewSuffix),
        )
        // Editors link back to their list; the leaf names the record being edited ("New" when
        // creating, an ellipsis while an existing record has no label yet).
        is Route.CustomerEditor -> listOf(
            crumb(strings.navSectionMasterData.sectionLabel(), Route.Customers),
            crumb(strings.navCustomers, Route.Customers),
            crumb(r.displayLabel ?: editorFallback(r.id)),
        )
        is Route.SupplierEditor -> listOf(
            crumb(strings.navSectionMasterData.sectionLabel(), Route.Suppliers),
            crumb(strings.navSuppliers, Route.Suppliers),
            crumb(r.displayLabel ?: editorFallback(r.id)),
        )
        is Route.ItemEditor -> listOf(
            crumb(strings.navSectionMasterData.sectionLabel(), Route.Items),
            crumb(strings.navCatalog, Route.Items),
            crumb(r.displayLabel ?: editorFallback(r.id)),
        )
        is Route.BookingEditor -> listOf(
            crumb(strings.navSectionFinance.sectionLabel(), Route.Accounting()),
            crumb(strings.navAccounting, Route.Accounting()),
            crumb(r.displayLabel ?: editorFallback(r.id)),
        )
        // Open dialog in the banking module, one crumb deep.
        Route.BankImportWizard -> listOf(
            crumb(strings.navSectionFinance.sectionLabel(), Route.Banking()),
            crumb(strings.navBanking, Route.Banking()),
            crumb(strings.bankImportWizardTitle),
        )
        // Open dialog one crumb deep: master data → the matching list → the import wizard.
        is Route.ContactsCsvImportWizard -> {
            // Any entity other than Customer resolves to the suppliers list. This is the same
            // split sidebarKey uses, so the highlight and the crumbs name the same section.
            val (listRoute, listLabel) = if (r.entity == ContactImportEntity.Customer) {
                Route.Customers to strings.navCustomers
            } else {
                Route.Suppliers to strings.navSuppliers
            }
            listOf(
                crumb(strings.navSectionMasterData.sectionLabel(), listRoute),
                crumb(listLabel, listRoute),
                crumb(ContactsStrings.csvImportWizardTitle),
            )
        }
        // Catalog CSV import — one crumb deep: master data → the catalog → the import wizard.
        Route.CatalogCsvImportWizard -> listOf(
            crumb(strings.navSectionMasterData.sectionLabel(), Route.Items),
            crumb(strings.navCatalog, Route.Items),
            crumb(CatalogStrings.csvImportWizardTitle),
        )
        // Standalone wizard — no preceding location; breadcrumb is just the wizard name.
        Route.CompanySetupWizard -> listOf(crumb(strings.companySetupWizardTitle))
        // Welcome has no preceding location, so its trail is the title alone with no target.
        Route.Welcome -> listOf(crumb(strings.welcomeTitle))
        // Restore a backup: standalone wizard, no preceding navigation location.
        Route.RestoreWizard -> listOf(crumb(strings.restoreWizardTitle))
        // DATEV export dialog: standalone wizard, no preceding navigation location.
        Route.DatevExportDialog -> listOf(crumb(strings.datevExportDialogTitle))
    }
}

/** "FINANCE" style section header, capitalized for breadcrumb use. */
private fun String.sectionLabel(): String =
    lowercase().replaceFirstChar { it.uppercase() }

/** The list a sales-document type belongs to — its editor's "back" target. */
private fun SalesDocumentType.listRoute(): Route = when (this) {
    // Keep this in step with the SalesDocumentEditor branch of sidebarKey. The crumb target and
    // the sidebar highlight should point at the same list.
    SalesDocumentType.Quote -> Route.Quotes
    SalesDocumentType.Order -> Route.Orders
    SalesDocumentType.DeliveryNote -> Route.DeliveryNotes
    SalesDocumentType.Invoice -> Route.Invoices
    SalesDocumentType.CreditNote -> Route.CreditNotes
    SalesDocumentType.Dunning -> Route.Dunning
}

/** Localized noun of the corresponding list page, for the editor's breadcrumb link. */
private fun SalesDocumentType.listLabel(s: Strings): String = when (this) {
    // These labels sit next to listRoute's targets in the editor trail, so each type must map to
    // its own list noun.
    SalesDocumentType.Quote -> s.navQuotes
    SalesDocumentType.Order -> s.navOrders
    SalesDocumentType.DeliveryNote -> s.navDeliveryNotes
    SalesDocumentType.Invoice -> s.navInvoices
    SalesDocumentType.CreditNote -> s.navCreditNotes
    SalesDocumentType.Dunning -> s.navDunning
}

/** Localized "New …" leaf for a fresh, not-yet-saved editor. */
private fun SalesDocumentType.editorNewLabel(s: Strings): String = when (this) {
    // This is used only when the editor route has no displayLabel.
    SalesDocumentType.Quote -> s.editorNewQuote
    SalesDocumentType.Order -> s.editorNewOrder
    SalesDocumentType.DeliveryNote -> s.editorNewDeliveryNote
    SalesDocumentType.Invoice -> s.editorNewInvoice
    SalesDocumentType.CreditNote -> s.editorNewCreditNote
    SalesDocumentType.Dunning -> s.editorNewDunning
}

/**
 * This gives the third crumb of the Banking trail, a plain label with no target. The when is
 * exhaustive, so a new BankingTab needs an entry here.
 */
private fun bankingTabLabel(s: Strings, tab: BankingTab): String = when (tab) {
    BankingTab.Reconciliation -> s.bankingTabReconciliation
    BankingTab.Transactions -> s.bankingTabTransactions
    BankingTab.Accounts -> s.bankingTabAccounts
    BankingTab.ImportHistory -> s.bankingTabImportHistory
}

/**
 * This gives the leaf crumb of the Accounting trail. The when is exhaustive over AccountingTab.
 */
private fun accountingTabLabel(s: Strings, tab: AccountingTab): String = when (tab) {
    AccountingTab.Journal -> s.accountingTabJournal
    AccountingTab.Accounts -> s.accountingTabAccounts
    AccountingTab.OpenItems -> s.accountingTabOpenItems
}

/**
 * This gives the leaf crumb of the Tax trail. The when is exhaustive over TaxTab.
 */
private fun taxTabLabel(s: Strings, tab: TaxTab): String = when (tab) {
    TaxTab.Ustva -> s.taxTabUstva
    TaxTab.UstOverview -> s.taxTabUstOverview
}

/**
 * This gives the leaf crumb of the Reports trail. The when is exhaustive over ReportsTab.
 */
private fun reportsTabLabel(s: Strings, tab: ReportsTab): String = when (tab) {
    ReportsTab.Eur -> s.reportsTabEur
    ReportsTab.Revenue -> s.reportsTabRevenue
    ReportsTab.Expenses -> s.reportsTabExpenses
    ReportsTab.Profit -> s.reportsTabProfit
    ReportsTab.Cashflow -> s.reportsTabCashflow
    ReportsTab.Customers -> s.reportsTabCustomers
}

/**
 * This gives the second crumb of every Settings trail and the middle crumb of the PDF layout
 * editor trail. The when is exhaustive, so a new SettingsSection needs a label here.
 */
private fun settingsSectionLabel(s: Strings, section: SettingsSection): String = when (section) {
    SettingsSection.Company -> s.settingsSectionCompany
    SettingsSection.NumberSequences -> s.settingsSectionNumberSequences
    SettingsSection.AccountingTax -> s.settingsSectionAccountingTax
    SettingsSection.Backup -> s.settingsSectionBackup
    SettingsSection.AppearanceLanguage -> s.settingsSectionAppearanceLanguage
    SettingsSection.License -> s.settingsSectionLicense
    SettingsSection.AuditLog -> s.settingsSectionAuditLog
    SettingsSection.Data -> s.settingsSectionData
    SettingsSection.Notifications -> s.settingsSectionNotifications
    SettingsSection.Email -> s.settingsSectionEmail
    SettingsSection.Faq -> s.settingsSectionFaq
}
