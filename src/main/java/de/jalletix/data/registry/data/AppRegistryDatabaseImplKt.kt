/*
 * Connects the public AppRegistryDatabase companion to the internal implementation. Extension
 * members on its KClass return the single Schema object and construct AppRegistryDatabaseImpl,
 * passing the driver and adapters through in the same order. The JvmName annotation fixes the JVM
 * class name that holds these top-level members.
 */
@file:JvmName("AppRegistryDatabaseImplKt")

package de.jalletix.data.registry.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.registry.Backup_record
import de.jalletix.registry.Notification
import de.jalletix.registry.Registered_company
import kotlin.Unit
import kotlin.reflect.KClass

public val KClass<AppRegistryDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AppRegistryDatabaseImpl.Schema

public fun KClass<AppRegistryDatabase>.newInstance(
  driver: SqlDriver,
  backup_recordAdapter: Backup_record.Adapter,
  notificationAdapter: Notification.Adapter,
  registered_companyAdapter: Registered_company.Adapter,
): AppRegistryDatabase = AppRegistryDatabaseImpl(driver, backup_recordAdapter, notificationAdapter,
    registered_companyAdapter)
