/*
 * Declares the screenshot specs for the buy-side screens, each pairing an output name with a
 * starting route. Most specs encode the screen state in route arguments alone. The two
 * invoice-detail specs start from IncomingInvoiceDetail(null) and add a setup lambda that resolves
 * a seeded invoice number to its id through Koin.
 */
package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screenshots.ScreenshotSpec
import de.jalletix.domain.purchases.IncomingInvoiceRepository
import org.koin.core.context.GlobalContext

/** Buy-side screens: incoming invoices, expenses, receipt inbox. */
val PurchasesScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec(
        name = "purchases_incoming_invoices",
        route = Route.IncomingInvoices,
    ),
    ScreenshotSpec(
        name = "purchases_incoming_invoice_valid",
        route = Route.IncomingInvoiceDetail(null),
        setup = { openIncomingInvoiceByNumber("2026-88412") },
    ),
    ScreenshotSpec(
        name = "purchases_incoming_invoice_review",
        route = Route.IncomingInvoiceDetail(null),
        setup = { openIncomingInvoiceByNumber("ER-0921") },
    ),
    ScreenshotSpec(
        name = "purchases_expenses",
        route = Route.Expenses(),
    ),
    ScreenshotSpec(
        name = "purchases_expenses_quick_entry",
        route = Route.Expenses(openQuickEntry = true),
    ),
    ScreenshotSpec(
        name = "purchases_receipts",
        route = Route.Receipts(),
    ),
    ScreenshotSpec(
        name = "purchases_receipts_booked",
        route = Route.Receipts(selectFileName = "Werkzeug_Hoffmann.pdf"),
    ),
)

/**
 * Finds the incoming invoice whose invoice_number equals the argument and swaps the current route
 * for that invoice's detail screen.
 */
private fun openIncomingInvoiceByNumber(invoiceNumber: String) {
    val koin = GlobalContext.get()
    val repo = koin.get<IncomingInvoiceRepository>()
    // Scans every invoice from listAll; with no match the function returns without navigating.
    val invoice = repo.listAll().firstOrNull { it.invoice_number == invoiceNumber } ?: return
    val nav = koin.get<Navigator>()
    nav.replace(Route.IncomingInvoiceDetail(invoice.id, displayLabel = invoiceNumber))
}
