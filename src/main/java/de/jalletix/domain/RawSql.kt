package de.jalletix.domain

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.JdbcCursor

/**
 * Plain SQL over a driver, for the few places that read the database outside the query groups:
 * counts, id lists and the table walk of exports.
 */
object RawSql {

    /** The first column of the first row as a number; 0 when there is no row or it is NULL. */
    fun queryLong(driver: SqlDriver, sql: String): Long =
        driver.executeQuery(null, sql, { c -> QueryResult.Value(if (c.next().value) c.getLong(0) else null) }, 0)
            .value ?: 0L

    /** The first column of every row as text; NULL cells are left out. */
    fun queryStrings(driver: SqlDriver, sql: String): List<String> =
        driver.executeQuery(null, sql, { c ->
            val out = ArrayList<String>()
            while (c.next().value) c.getString(0)?.let(out::add)
            QueryResult.Value(out)
        }, 0).value

    /** The tables that hold data, by name, without SQLite's own and full-text shadow tables. */
    fun userTables(driver: SqlDriver): List<String> {
        val rows = driver.executeQuery(null,
            "SELECT name, sql FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name",
            { c ->
                val out = ArrayList<Pair<String, String>>()
                while (c.next().value) out.add(c.getString(0)!! to (c.getString(1) ?: ""))
                QueryResult.Value(out)
            }, 0).value
        val virtual = rows.filter { it.second.startsWith("CREATE VIRTUAL", ignoreCase = true) }.map { it.first }
        return rows.map { it.first }.filter { name -> virtual.none { name.startsWith(it + "_") } }
    }

    /** The column names of [table] in their declared order. */
    fun columns(driver: SqlDriver, table: String): List<String> =
        driver.executeQuery(null, "SELECT name FROM pragma_table_info(?) ORDER BY cid", { c ->
            val out = ArrayList<String>()
            while (c.next().value) out.add(c.getString(0)!!)
            QueryResult.Value(out)
        }, 1) { bindString(0, table) }.value

    /**
     * Calls [action] for every row of [table] with its first [columnCount] cells: integers as Long,
     * reals as Double, text as String, blobs as ByteArray, NULL as null.
     */
    fun forEachRow(driver: SqlDriver, table: String, columnCount: Int, action: (List<Any?>) -> Unit) {
        driver.executeQuery(null, "SELECT * FROM \"${table.replace("\"", "\"\"")}\"", { c ->
            while (c.next().value) action(List(columnCount) { i -> cell(c, i) })
            QueryResult.Unit
        }, 0)
    }

    private fun cell(c: SqlCursor, i: Int): Any? {
        if (c !is JdbcCursor) return c.getString(i)
        return when (val v = c.resultSet.getObject(i + 1)) {
            is Int -> v.toLong()
            is Float -> v.toDouble()
            else -> v
        }
    }
}
