/*
 * Copies the open SQLite database into a new file, which must not exist yet, using VACUUM INTO.
 */
package de.jalletix.data.driver

import app.cash.sqldelight.db.SqlDriver

import java.io.File

object DatabaseSnapshot {
    fun create(
        driver: SqlDriver,
        target: File,
    ) {
        target.parentFile?.mkdirs()
        require(!target.exists()) { "snapshot target already exists: ${target.name}" }
        // Doubling quotes keeps apostrophes in the path inside the literal.
        val escapedPath = target.absolutePath.replace("'", "''")
        driver.execute(null, "VACUUM INTO '$escapedPath'", 0).value
    }
}
