/*
 * Pairs an opened database with its driver and optional file; closing the handle closes that
 * driver.
 */
package de.jalletix.data.driver

import app.cash.sqldelight.db.SqlDriver
import java.io.File

class OpenDatabase<T>(
    val database: T,
    val driver: SqlDriver,
    val dbFile: File? = null,   // present for company DBs
) : AutoCloseable {
    override fun close() {
        driver.close()
    }
}
