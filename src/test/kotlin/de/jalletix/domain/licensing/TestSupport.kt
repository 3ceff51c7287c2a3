/*
 * Helpers for the licensing tests. StandIn runs a single Java source file from stubs/ as a child
 * process and exposes the URL built from the port it prints. inMemoryPreferences builds app
 * preferences over a new in-memory registry database with its schema created.
 */
package de.jalletix.domain.licensing

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.registry.Backup_record
import de.jalletix.registry.Notification
import de.jalletix.registry.Registered_company
import java.io.File

/** Runs a stand-in from stubs/ with this JDK's java; [url] points at the port it reports. */
class StandIn(source: String, vararg args: String) : AutoCloseable {
    /**
     * The JDK's own java launcher runs the .java source file directly, and the child's stderr goes
     * to the test's stderr.
     */
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/$source", *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    /**
     * Blocks until the process prints its first line and takes the text after listening on as the
     * port; a process that ends without printing fails with did not start.
     */
    val url: String = "http://127.0.0.1:" +
        (process.inputStream.bufferedReader().readLine() ?: error("$source did not start")).substringAfter("listening on ")

    override fun close() {
        // Waiting after destroy means the process has exited before close returns.
        process.destroy()
        process.waitFor()
    }
}

/** App preferences over a fresh in-memory registry database. */
fun inMemoryPreferences(): AppPreferences {
    val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    // The schema is created on the fresh driver before the database object is built, and each
    // table adapter maps its instant columns with InstantAdapter.
    AppRegistryDatabase.Schema.create(driver)
    return AppPreferences(
        AppRegistryDatabase(
            driver,
            Backup_record.Adapter(InstantAdapter, InstantAdapter),
            Notification.Adapter(InstantAdapter),
            Registered_company.Adapter(InstantAdapter, InstantAdapter),
        ),
    )
}
