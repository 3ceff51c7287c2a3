/*
 * Checks the mappings between routes, their stored symbols, search hits and recently opened
 * records. Every work area survives a round trip through its symbol, without its arguments.
 * Editors and settings routes have no symbol, and unknown or null symbols give null. Search hits
 * and recents open the matching editor or list.
 */
package de.jalletix.app

import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.app.overlays.routeForHit
import de.jalletix.app.overlays.routeForRecent
import de.jalletix.app.overlays.routeForSymbol
import de.jalletix.app.overlays.symbolForRoute
import de.jalletix.domain.search.SearchEntityType
import de.jalletix.domain.search.SearchHit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RouteMappingTest {

    @Test
    fun lastRouteRoundTripsForEveryWorkArea() {
        val areas = listOf(
            Route.Dashboard, Route.Analysis, Route.Invoices, Route.Quotes, Route.Orders, Route.DeliveryNotes,
            Route.CreditNotes, Route.Dunning, Route.IncomingInvoices, Route.Customers, Route.Suppliers, Route.Items,
            Route.Receipts(), Route.Expenses(), Route.Documents(), Route.Banking(), Route.Accounting(), Route.Tax(),
            Route.Reports(),
        )
        // Each area's symbol must map back to an equal route.
        for (route in areas) assertEquals(route, routeForSymbol(symbolForRoute(route)), "$route")
        // Arguments are not stored: the area comes back with its defaults.
        assertEquals(Route.Banking(), routeForSymbol(symbolForRoute(Route.Banking(BankingTab.Transactions))))
        // "recurring" is accepted on restore and opens a route whose own symbol is "invoices".
        assertEquals("invoices", symbolForRoute(routeForSymbol("recurring")!!))
        // Editors and settings are no work area; the start falls back to the dashboard for them.
        assertNull(symbolForRoute(Route.CustomerEditor("c1")))
        // "backup" opens a route, but that route stores no symbol.
        assertNull(symbolForRoute(routeForSymbol("backup")!!))
        assertEquals(Route.Settings(SettingsSection.License), routeForSymbol("license"))
        assertNull(routeForSymbol("gibtsnicht"))
        assertNull(routeForSymbol(null))
    }

    @Test
    fun searchHitsOpenTheirRecord() {
        // Every hit has id "id1" and title "Titel"; ref is the only part that varies.
        fun hit(type: SearchEntityType, ref: String? = null) = SearchHit(type, "id1", "Titel", "", null, ref)
        // The ref "GUTSCHRIFT" selects the credit-note type. Without a ref, a sales document opens
        // as an invoice.
        assertEquals(
            Route.SalesDocumentEditor(SalesDocumentType.CreditNote, id = "id1", displayLabel = "Titel"),
            routeForHit(hit(SearchEntityType.SALES_DOCUMENT, "GUTSCHRIFT")),
        )
        assertEquals(
            Route.SalesDocumentEditor(SalesDocumentType.Invoice, id = "id1", displayLabel = "Titel"),
            routeForHit(hit(SearchEntityType.SALES_DOCUMENT)),
        )
        // A document hit opens the documents area with its title as the file to view.
        assertEquals(Route.Documents(openViewerForFileName = "Titel"), routeForHit(hit(SearchEntityType.DOCUMENT)))
        // A note with a ref opens that customer; without one, the customer list opens.
        assertEquals(Route.CustomerEditor("k7"), routeForHit(hit(SearchEntityType.NOTE, "k7")))
        assertEquals(Route.Customers, routeForHit(hit(SearchEntityType.NOTE)))
        assertEquals(Route.IncomingInvoiceDetail("id1", "Titel"), routeForRecent("INCOMING_INVOICE", "id1", "Titel", null))
        // An unknown recent type name yields no route.
        assertNull(routeForRecent("UNBEKANNT", "id1", "Titel", null))
    }
}
