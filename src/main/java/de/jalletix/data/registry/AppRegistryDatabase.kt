/*
 * Declares the public entry point to the registry database. It is a Transacter that exposes a
 * single query object. Its companion's Schema and invoke delegate to the KClass extensions
 * `schema` and `newInstance`, so callers get the schema and an instance without naming the
 * implementation class.
 */
package de.jalletix.data.registry

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import de.jalletix.data.registry.data.newInstance
import de.jalletix.data.registry.data.schema
import de.jalletix.registry.Backup_record
import de.jalletix.registry.Notification
import de.jalletix.registry.Registered_company
import de.jalletix.registry.RegistryQueries
import kotlin.Unit
import kotlin.collections.listOf

public interface AppRegistryDatabase : Transacter {
  public val registryQueries: RegistryQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AppRegistryDatabase::class.schema

    public operator fun invoke(
      driver: SqlDriver,
      backup_recordAdapter: Backup_record.Adapter,
      notificationAdapter: Notification.Adapter,
      registered_companyAdapter: Registered_company.Adapter,
    ): AppRegistryDatabase =
      AppRegistryDatabase::class.newInstance(driver, backup_recordAdapter, notificationAdapter,
        registered_companyAdapter)

    /**
     * Lists all five tables in alphabetical order, including app_pref and window_state, which have
     * no adapter parameter in invoke.
     */
    public fun allTableNames(): List<String> = listOf(
      "app_pref",
      "backup_record",
      "notification",
      "registered_company",
      "window_state",
    )
  }
}
