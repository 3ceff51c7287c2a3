package de.jalletix.app.overlays

import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.domain.search.SearchEntityType
import de.jalletix.domain.search.SearchHit

/** Maps route symbols to navigation routes; unknown symbols give null. */
fun routeForSymbol(symbol: String?): Route? = when (symbol) {
    "dashboard" -> Route.Dashboard
    "analysis" -> Route.Analysis
    "invoices", "recurring" -> Route.Invoices
    "quotes" -> Route.Quotes
    "orders" -> Route.Orders
    "deliverynotes" -> Route.DeliveryNotes
    "creditnotes" -> Route.CreditNotes
    "dunning" -> Route.Dunning
    "incoming" -> Route.IncomingInvoices
    "customers" -> Route.Customers
    "suppliers" -> Route.Suppliers
    "items" -> Route.Items
    "receipts" -> Route.Receipts()
    "expenses" -> Route.Expenses()
    "documents" -> Route.Documents()
    "banking" -> Route.Banking()
    "accounting" -> Route.Accounting()
    "tax" -> Route.Tax()
    "reports" -> Route.Reports()
    "audit" -> Route.Settings(SettingsSection.AuditLog)
    "settings" -> Route.Settings()
    "backup" -> Route.Settings(SettingsSection.Backup)
    "license" -> Route.Settings(SettingsSection.License)
    else -> null
}

/** Maps a sales document ref to its document type; unknown or missing refs are invoices. */
fun salesTypeForRef(ref: String?): SalesDocumentType = when (ref) {
    "ANGEBOT" -> SalesDocumentType.Quote
    "AUFTRAGSBESTAETIGUNG" -> SalesDocumentType.Order
    "LIEFERSCHEIN" -> SalesDocumentType.DeliveryNote
    "GUTSCHRIFT" -> SalesDocumentType.CreditNote
    "MAHNUNG" -> SalesDocumentType.Dunning
    else -> SalesDocumentType.Invoice
}

/** Drill-down target for a full-search hit — opens the matched record's editor. */
fun routeForHit(hit: SearchHit): Route = when (hit.type) {
    SearchEntityType.CUSTOMER -> Route.CustomerEditor(hit.id)
    SearchEntityType.SUPPLIER -> Route.SupplierEditor(hit.id)
    // The hit title (the document number) is shown while the editor loads.
    SearchEntityType.SALES_DOCUMENT -> Route.SalesDocumentEditor(
        type = salesTypeForRef(hit.ref),
        id = hit.id,
        displayLabel = hit.title,
    )
    SearchEntityType.INCOMING_INVOICE -> Route.IncomingInvoiceDetail(hit.id, hit.title)
    // Only the title (the file name) is passed on; the hit id is not used here.
    SearchEntityType.DOCUMENT -> Route.Documents(openViewerForFileName = hit.title)
    SearchEntityType.CATALOG_ITEM -> Route.ItemEditor(hit.id)
    // The hit id is dropped; this opens the transactions tab, not the matched transaction.
    SearchEntityType.BANK_TRANSACTION -> Route.Banking(BankingTab.Transactions)
    SearchEntityType.JOURNAL_ENTRY -> Route.BookingEditor(hit.id)
    // Note hits carry the customer id as ref — open that customer (fallback: the list).
    SearchEntityType.NOTE -> hit.ref?.let(Route::CustomerEditor) ?: Route.Customers
}

/** Resolves a stored recent to its route; null when the type is unknown. */
fun routeForRecent(type: String, id: String, title: String, ref: String?): Route? {
    // valueOf throws on a name no entry matches; that case becomes null instead of failing.
    val entityType = runCatching { SearchEntityType.valueOf(type) }.getOrNull() ?: return null
    // routeForHit reads only type, id, title and ref, so the empty string and null arguments never
    // affect the route. A recent therefore resolves exactly as a search hit of that type would.
    return routeForHit(SearchHit(entityType, id, title, "", null, ref))
}

/** Reverse of [routeForSymbol]. */
fun symbolForRoute(route: Route): String? = when (route) {
    // Not a full inverse: "recurring" also maps to Invoices but comes back as "invoices", and
    // Settings routes give null.
    Route.Dashboard -> "dashboard"
    Route.Analysis -> "analysis"
    Route.Invoices -> "invoices"
    Route.Quotes -> "quotes"
    Route.Orders -> "orders"
    Route.DeliveryNotes -> "deliverynotes"
    Route.CreditNotes -> "creditnotes"
    Route.Dunning -> "dunning"
    Route.IncomingInvoices -> "incoming"
    Route.Customers -> "customers"
    Route.Suppliers -> "suppliers"
    Route.Items -> "items"
    is Route.Receipts -> "receipts"
    is Route.Expenses -> "expenses"
    is Route.Documents -> "documents"
    is Route.Banking -> "banking"
    is Route.Accounting -> "accounting"
    is Route.Tax -> "tax"
    is Route.Reports -> "reports"
    else -> null
}
