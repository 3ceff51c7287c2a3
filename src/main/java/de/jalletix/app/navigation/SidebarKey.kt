package de.jalletix.app.navigation

/**
 * Welcher Sidebar-Eintrag soll als "aktiv" hervorgehoben werden.
 */
enum class SidebarKey {
    Dashboard, Analysis,
    Quotes, Orders, DeliveryNotes, Invoices, CreditNotes, Dunning,
    IncomingInvoices, Receipts, Expenses, Banking, Accounting, Tax, Reports,
    Customers, Suppliers, Items, Documents, Settings,
    /**
     * None means that no sidebar entry is highlighted as active.
     */
    None,
}
