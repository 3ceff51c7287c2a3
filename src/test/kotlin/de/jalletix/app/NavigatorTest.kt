package de.jalletix.app

import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.navigation.SidebarKey
import de.jalletix.app.navigation.sidebarKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NavigatorTest {

    @Test
    fun backStackOverlayAndReset() {
        val nav = Navigator()
        nav.push(Route.Invoices)
        nav.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice, id = "r1"))
        // The editor keeps the sidebar on its list.
        assertEquals(SidebarKey.Invoices, nav.current.sidebarKey())
        // The DATEV dialog floats above the screen and never enters the stack.
        nav.push(Route.DatevExportDialog)
        assertEquals(Route.DatevExportDialog, nav.overlay)
        assertTrue(nav.current is Route.SalesDocumentEditor)
        // Back closes the overlay first, then pops.
        nav.back()
        assertNull(nav.overlay)
        assertTrue(nav.current is Route.SalesDocumentEditor)
        nav.back()
        assertEquals(Route.Invoices, nav.current)
        nav.replace(Route.Banking(BankingTab.Transactions))
        nav.back()
        assertEquals(Route.Dashboard, nav.current)
        // At the root back does nothing.
        nav.back()
        assertEquals(Route.Dashboard, nav.current)
        assertFalse(nav.canGoBack)
        nav.push(Route.Customers)
        nav.push(Route.DatevExportDialog)
        nav.resetTo(Route.Welcome)
        assertEquals(Route.Welcome, nav.current)
        assertFalse(nav.canGoBack)
        assertNull(nav.overlay)
    }

    @Test
    fun leaveGuardDefersNavigationUntilConfirmed() {
        val nav = Navigator(Route.Invoices)
        var pending: (() -> Unit)? = null
        nav.leaveGuard = { proceed -> pending = proceed; true }
        nav.push(Route.Customers)
        assertEquals(Route.Invoices, nav.current)
        // The dialog overlay needs no confirmation.
        nav.push(Route.DatevExportDialog)
        assertEquals(Route.DatevExportDialog, nav.overlay)
        nav.dismissOverlay()
        // Confirming runs the held navigation once and clears the guard.
        pending!!.invoke()
        assertEquals(Route.Customers, nav.current)
        assertFalse(nav.hasLeaveGuard)
        // A guard that declines to claim lets navigation pass and stays set.
        var asked = 0
        nav.leaveGuard = { asked++; false }
        nav.back()
        assertEquals(Route.Invoices, nav.current)
        assertEquals(1, asked)
        assertTrue(nav.hasLeaveGuard)
        // Quitting goes through the same guard.
        var quit = false
        nav.leaving { quit = true }
        assertTrue(quit)
    }
}
