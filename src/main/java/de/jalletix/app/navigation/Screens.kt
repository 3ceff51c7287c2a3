package de.jalletix.app.navigation

import androidx.compose.runtime.Composable
import de.jalletix.app.screens.accounting.AccountingScreen
import de.jalletix.app.screens.accounting.BookingEditorScreen
import de.jalletix.app.screens.analysis.AnalysisScreen
import de.jalletix.app.screens.backup.RestoreWizardScreen
import de.jalletix.app.screens.banking.BankImportWizardScreen
import de.jalletix.app.screens.banking.BankingScreen
import de.jalletix.app.screens.catalog.CatalogCsvImportWizardScreen
import de.jalletix.app.screens.catalog.ItemEditorScreen
import de.jalletix.app.screens.catalog.ItemsScreen
import de.jalletix.app.screens.contacts.ContactsCsvImportWizardScreen
import de.jalletix.app.screens.contacts.CustomerEditorScreen
import de.jalletix.app.screens.contacts.CustomersScreen
import de.jalletix.app.screens.contacts.SupplierEditorScreen
import de.jalletix.app.screens.contacts.SuppliersScreen
import de.jalletix.app.screens.dashboard.DashboardScreen
import de.jalletix.app.screens.documents.DocumentsScreen
import de.jalletix.app.screens.onboarding.OnboardingScreen
import de.jalletix.app.screens.purchases.ExpenseEditorScreen
import de.jalletix.app.screens.purchases.ExpensesScreen
import de.jalletix.app.screens.purchases.IncomingInvoiceDetailScreen
import de.jalletix.app.screens.purchases.IncomingInvoicesScreen
import de.jalletix.app.screens.purchases.ReceiptsScreen
import de.jalletix.app.screens.reporting.ReportsScreen
import de.jalletix.app.screens.sales.CreditNotesScreen
import de.jalletix.app.screens.sales.DeliveryNotesScreen
import de.jalletix.app.screens.sales.DunningScreen
import de.jalletix.app.screens.sales.InvoicesScreen
import de.jalletix.app.screens.sales.OrdersScreen
import de.jalletix.app.screens.sales.QuotesScreen
import de.jalletix.app.screens.sales.SalesDocumentEditorScreen
// PENDING import de.jalletix.app.screens.settings.SettingsScreen
import de.jalletix.app.screens.settings.pdflayout.PdfLayoutEditorScreen
import de.jalletix.app.screens.tax.TaxScreen

/**
 * Routet die aktuelle Route auf den passenden Screen.
 */
@Composable
fun Screens(route: Route) {
    // Object routes are matched by equality and passed as the constant. Parameterised routes use
    // `is`, so the smart-cast instance carries its arguments into the screen.
    when (route) {
        Route.Dashboard -> DashboardScreen(route = Route.Dashboard)
        // AnalysisScreen receives no route, unlike the other list screens.
        Route.Analysis -> AnalysisScreen()

        Route.Quotes -> QuotesScreen(route = Route.Quotes)
        Route.Orders -> OrdersScreen(route = Route.Orders)
        Route.DeliveryNotes -> DeliveryNotesScreen(route = Route.DeliveryNotes)
        Route.Invoices -> InvoicesScreen(route = Route.Invoices)
        Route.CreditNotes -> CreditNotesScreen(route = Route.CreditNotes)
        Route.Dunning -> DunningScreen(route = Route.Dunning)
        is Route.SalesDocumentEditor -> SalesDocumentEditorScreen(route = route)

        Route.IncomingInvoices -> IncomingInvoicesScreen(route = Route.IncomingInvoices)
        is Route.Receipts -> ReceiptsScreen(route = route)
        is Route.Expenses -> ExpensesScreen(route = route)
        is Route.IncomingInvoiceDetail -> IncomingInvoiceDetailScreen(route = route)
        is Route.ExpenseEditor -> ExpenseEditorScreen(route = route)

        Route.Customers -> CustomersScreen(route = Route.Customers)
        Route.Suppliers -> SuppliersScreen(route = Route.Suppliers)
        is Route.CustomerEditor -> CustomerEditorScreen(route = route)
        is Route.SupplierEditor -> SupplierEditorScreen(route = route)
        is Route.ContactsCsvImportWizard -> ContactsCsvImportWizardScreen(route = route)

        Route.Items -> ItemsScreen(route = Route.Items)
        is Route.ItemEditor -> ItemEditorScreen(route = route)
        // Unlike the contacts import, the catalog import wizard is a fixed route and receives no
        // arguments.
        Route.CatalogCsvImportWizard -> CatalogCsvImportWizardScreen(route = Route.CatalogCsvImportWizard)

        is Route.Documents -> DocumentsScreen(route = route)
        is Route.Banking -> BankingScreen(route = route)
        // The bank import wizard is likewise a fixed route without arguments.
        Route.BankImportWizard -> BankImportWizardScreen(route = Route.BankImportWizard)
        is Route.Accounting -> AccountingScreen(route = route)
        is Route.BookingEditor -> BookingEditorScreen(route = route)

        is Route.Tax -> TaxScreen(route = route)
        is Route.Reports -> ReportsScreen(route = route)
        // PENDING is Route.Settings -> SettingsScreen(route = route)

        // PdfLayoutEditorScreen also receives no route argument.
        Route.PdfLayoutEditor -> PdfLayoutEditorScreen()
        // Welcome and CompanySetupWizard share one onboarding screen; only the step index, 0 or 1,
        // tells them apart.
        Route.Welcome -> OnboardingScreen(step = 0)
        Route.CompanySetupWizard -> OnboardingScreen(step = 1)
        Route.RestoreWizard -> RestoreWizardScreen(route = Route.RestoreWizard)
        // This route draws no content in the screen area.
        Route.DatevExportDialog -> {}
        else -> {} // PENDING
    }
}
