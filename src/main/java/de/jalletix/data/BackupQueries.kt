package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The document paths a restore rebases onto the new company folder. The writes notify the
 * document table, so live queries on it re-run. The backup_metadata and migration_metadata
 * adapters are held for the tables of this group; no call reads them yet.
 */
public class BackupQueries(
  driver: SqlDriver,
  private val backup_metadataAdapter: Backup_metadata.Adapter,
  private val migration_metadataAdapter: Migration_metadata.Adapter,
) : TransacterImpl(driver) {
  /** Every document of the database file, whatever company it belongs to. */
  public fun selectDocumentStoragePaths(): Query<SelectDocumentStoragePaths> =
      SelectDocumentStoragePathsQuery { cursor ->
    SelectDocumentStoragePaths(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun updateDocumentStoragePath(storage_path: String, id: String): QueryResult<Long> {
    val result = driver.execute(-1594306117,
        """UPDATE document SET storage_path = ? WHERE id = ?""", 2) {
          bindString(0, storage_path)
          bindString(1, id)
        }
    notifyQueries(-1594306117) { emit ->
      emit("document")
    }
    return result
  }

  private inner class SelectDocumentStoragePathsQuery<out T : Any>(
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1318557209, """SELECT id, storage_path FROM document""", mapper, 0)

    override fun toString(): String = "backup.sq:selectDocumentStoragePaths"
  }
}
