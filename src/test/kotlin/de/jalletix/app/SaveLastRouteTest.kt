/*
 * Runs saveLastRoute against an in-memory registry database and checks what it stores. The last
 * work area is stored by symbol, without its arguments. An editor route leaves the stored value
 * unchanged.
 */
package de.jalletix.app

import androidx.compose.runtime.snapshots.Snapshot
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.overlays.routeForSymbol
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.registry.Backup_record
import de.jalletix.registry.Notification
import de.jalletix.registry.Registered_company
import de.jalletix.domain.settings.AppPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class SaveLastRouteTest {

    @Test
    fun theLastWorkAreaIsStoredAndRestored() = runBlocking {
        // The schema has to exist before AppPreferences can read or write lastRoute.
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { AppRegistryDatabase.Schema.create(it) }
        val registry = AppRegistryDatabase(
            driver,
            Backup_record.Adapter(InstantAdapter, InstantAdapter),
            Notification.Adapter(InstantAdapter),
            Registered_company.Adapter(InstantAdapter, InstantAdapter),
        )
        val prefs = AppPreferences(registry)
        val nav = Navigator()
        // The collector runs as a child of runBlocking, so it must be cancelled before the test
        // body can finish.
        val job = launch { saveLastRoute(nav, prefs) }
        // Navigator changes reach observers only after snapshot apply notifications. Three rounds
        // with 20 ms pauses give the collector time to write.
        suspend fun settle() { repeat(3) { Snapshot.sendApplyNotifications(); delay(20) } }
        settle()
        assertEquals("dashboard", prefs.lastRoute)
        nav.push(Route.Expenses(openQuickEntry = true))
        settle()
        assertEquals("expenses", prefs.lastRoute)
        // An editor is no work area: the stored one stays.
        nav.push(Route.SalesDocumentEditor(SalesDocumentType.Quote))
        settle()
        job.cancel()
        // Arguments are dropped on save, so restoring gives Expenses with its defaults.
        assertEquals(Route.Expenses(), routeForSymbol(prefs.lastRoute))
        driver.close()
    }
}
