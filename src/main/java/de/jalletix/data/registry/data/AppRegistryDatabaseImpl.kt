/*
 * Implements the registry database on a SqlDriver. The constructor hands the driver to
 * TransacterImpl for transactions and builds one RegistryQueries from the same driver and the
 * three column adapters. The nested Schema object holds the DDL, and its create runs each CREATE
 * statement in turn. None of them use IF NOT EXISTS, so create fails if a table or index already
 * exists.
 */
package de.jalletix.data.registry.data

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.registry.Backup_record
import de.jalletix.registry.Notification
import de.jalletix.registry.Registered_company
import de.jalletix.registry.RegistryQueries
import kotlin.Unit

internal class AppRegistryDatabaseImpl(
  driver: SqlDriver,
  backup_recordAdapter: Backup_record.Adapter,
  notificationAdapter: Notification.Adapter,
  registered_companyAdapter: Registered_company.Adapter,
) : TransacterImpl(driver), AppRegistryDatabase {
  /**
   * The adapters are passed in the order RegistryQueries declares them (registered_company,
   * backup_record, notification), not in this constructor's order.
   */
  public override val registryQueries: RegistryQueries = RegistryQueries(driver,
      registered_companyAdapter, backup_recordAdapter, notificationAdapter)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 1

    // Creates the five tables first and the two indexes last, since each index refers to a table
    // that must already exist.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE registered_company (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    db_path TEXT NOT NULL,
          |    created_at TEXT NOT NULL,
          |    last_opened_at TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE app_pref (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The position and size columns are nullable, so a row can exist before any geometry is
      // stored; maximized defaults to 0.
      driver.execute(null, """
          |CREATE TABLE window_state (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    x INTEGER,
          |    y INTEGER,
          |    width INTEGER,
          |    height INTEGER,
          |    maximized INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Of the id columns only company_id is nullable, so a record can exist without a company id,
      // while workspace_id and company_name are required.
      driver.execute(null, """
          |CREATE TABLE backup_record (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    workspace_id TEXT NOT NULL,
          |    company_id TEXT,
          |    company_name TEXT NOT NULL,
          |    file_path TEXT NOT NULL,
          |    created_at TEXT NOT NULL,
          |    size_bytes INTEGER NOT NULL,
          |    kind TEXT NOT NULL,
          |    app_version TEXT NOT NULL,
          |    schema_version INTEGER NOT NULL,
          |    sha256 TEXT NOT NULL,
          |    last_verified_at TEXT,
          |    verify_status TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE notification (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    workspace_id TEXT NOT NULL,
          |    source TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    sub TEXT,
          |    created_at TEXT NOT NULL,
          |    is_read INTEGER NOT NULL DEFAULT 0,
          |    route TEXT
          |)
          """.trimMargin(), 0)
      // Both indexes lead with workspace_id, then created_at, so lookups by workspace can also be
      // ordered by creation time from the index.
      driver.execute(null, "CREATE INDEX backup_record_workspace_idx ON backup_record(workspace_id, created_at)",
          0)
      driver.execute(null, "CREATE INDEX notification_workspace_idx ON notification(workspace_id, created_at)",
          0)
      return QueryResult.Unit
    }

    // Executes no SQL and invokes none of the callbacks, whatever oldVersion and newVersion are.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
