/*
 * Builds the sidebar's navigation model from localized strings as a list of sections, each holding
 * items that pair a label, an icon name, a SidebarKey and a Route with a badge lambda. The lambdas
 * read counters from the `badges` property of their argument, so the model itself holds no counts;
 * whoever renders the sidebar supplies the current badge state each time it evaluates them.
 * Sections and items come back in the order written here.
 */
package de.jalletix.app.shell

import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SidebarKey
import de.jalletix.core.i18n.Strings

/**
 * A null section title marks a group without a heading, as in the first and last groups. Only four
 * items have badges: invoices, dunning, receipts and banking. Each shows its counter only when it
 * is above zero and otherwise returns null, so zero or a negative count hides the badge. For
 * example, overdueInvoices = 3 yields 3, while 0 yields null. The Analysis label is the literal
 * "Analyse" rather than a value from strings, so it stays the same whichever Strings is passed.
 */
fun navSections(strings: Strings): List<NavSectionDef> = listOf(
    NavSectionDef(null, listOf(
        NavItemDef(strings.navDashboard, "space_dashboard", SidebarKey.Dashboard, Route.Dashboard,
            badge = { null }),
        NavItemDef("Analyse", "insights", SidebarKey.Analysis, Route.Analysis,
            badge = { null }),
    )),
    NavSectionDef(strings.navSectionSales, listOf(
        NavItemDef(strings.navQuotes, "request_quote", SidebarKey.Quotes, Route.Quotes,
            badge = { null }),
        NavItemDef(strings.navOrders, "assignment", SidebarKey.Orders, Route.Orders,
            badge = { null }),
        NavItemDef(strings.navDeliveryNotes, "local_shipping", SidebarKey.DeliveryNotes, Route.DeliveryNotes,
            badge = { null }),
        NavItemDef(strings.navInvoices, "receipt_long", SidebarKey.Invoices, Route.Invoices,
            badge = { if (it.badges.overdueInvoices > 0) it.badges.overdueInvoices else null }),
        NavItemDef(strings.navCreditNotes, "currency_exchange", SidebarKey.CreditNotes, Route.CreditNotes,
            badge = { null }),
        NavItemDef(strings.navDunning, "notification_important", SidebarKey.Dunning, Route.Dunning,
            badge = { if (it.badges.dueDunning > 0) it.badges.dueDunning else null }),
    )),
    NavSectionDef(strings.navSectionPurchases, listOf(
        NavItemDef(strings.navIncomingInvoices, "inbox", SidebarKey.IncomingInvoices, Route.IncomingInvoices,
            badge = { null }),
        NavItemDef(strings.navReceipts, "document_scanner", SidebarKey.Receipts, Route.Receipts(),
            badge = { if (it.badges.unbookedReceipts > 0) it.badges.unbookedReceipts else null }),
        NavItemDef(strings.navExpenses, "shopping_bag", SidebarKey.Expenses, Route.Expenses(),
            badge = { null }),
    )),
    NavSectionDef(strings.navSectionFinance, listOf(
        NavItemDef(strings.navBanking, "account_balance", SidebarKey.Banking, Route.Banking(),
            badge = { if (it.badges.unmatchedBankTransactions > 0) it.badges.unmatchedBankTransactions else null }),
        NavItemDef(strings.navAccounting, "menu_book", SidebarKey.Accounting, Route.Accounting(),
            badge = { null }),
        NavItemDef(strings.navTax, "percent", SidebarKey.Tax, Route.Tax(),
            badge = { null }),
        NavItemDef(strings.navReports, "monitoring", SidebarKey.Reports, Route.Reports(),
            badge = { null }),
    )),
    NavSectionDef(strings.navSectionMasterData, listOf(
        NavItemDef(strings.navCustomers, "group", SidebarKey.Customers, Route.Customers,
            badge = { null }),
        NavItemDef(strings.navSuppliers, "local_shipping", SidebarKey.Suppliers, Route.Suppliers,
            badge = { null }),
        NavItemDef(strings.navCatalog, "inventory_2", SidebarKey.Items, Route.Items,
            badge = { null }),
    )),
    NavSectionDef(null, listOf(
        NavItemDef(strings.navDocuments, "folder", SidebarKey.Documents, Route.Documents(),
            badge = { null }),
        NavItemDef(strings.navSettings, "settings", SidebarKey.Settings, Route.Settings(),
            badge = { null }),
    )),
)
