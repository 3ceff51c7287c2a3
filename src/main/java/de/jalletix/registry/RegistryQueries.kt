/*
 * Gives typed read and write access to a registry database of registered companies, app
 * preferences, window states, backup records and notifications through a SQLDelight driver. Most
 * reads come as a generic method taking a per-column mapper plus an overload that builds the row's
 * data class, and every read returns a lazy Query that runs its SQL only when executed.
 * Parametrized reads go through private inner Query classes that bind their arguments and
 * subscribe to one table. Every write binds its parameters, runs one statement, then calls
 * notifyQueries with its table name so listeners on live queries over that table are told to
 * re-run. Timestamps pass through the injected adapters as encoded strings in both directions.
 */
package de.jalletix.registry

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

/**
 * Extends TransacterImpl, which supplies the protected driver used below and notifyQueries for
 * change notification. The three adapters convert Instant columns to and from the strings stored
 * in the database and are used for every created_at, last_opened_at and last_verified_at column.
 * Nullable columns skip the adapter when the value is null.
 */
class RegistryQueries(
  driver: SqlDriver,
  private val registered_companyAdapter: Registered_company.Adapter,
  private val backup_recordAdapter: Backup_record.Adapter,
  private val notificationAdapter: Notification.Adapter,
) : TransacterImpl(driver) {
  /**
   * Unparametrized read built with the library's Query factory: the number is the query
   * identifier, and the array names registered_company as the only table whose changes invalidate
   * it. SQLite ranks NULL below any value, so last_opened_at DESC puts companies never opened
   * after all opened ones, with ties sorted by name. Example: A opened yesterday, B opened today
   * and C never opened come back as B, A, C.
   */
  public fun <T : Any> selectAllRegisteredCompanies(mapper: (
    id: String,
    name: String,
    db_path: String,
    created_at: Instant,
    last_opened_at: Instant?,
  ) -> T): Query<T> = Query(836867916, arrayOf("registered_company"), driver, "registry.sq",
      "selectAllRegisteredCompanies",
      "SELECT registered_company.id, registered_company.name, registered_company.db_path, registered_company.created_at, registered_company.last_opened_at FROM registered_company ORDER BY last_opened_at DESC, name") {
      // Column indexes 0 to 4 follow the SELECT list order. The !! on non-null columns throws if
      // the database holds NULL there, while last_opened_at goes through ?.let so a NULL stays
      // null and never reaches the adapter's decode.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      registered_companyAdapter.created_atAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)?.let { registered_companyAdapter.last_opened_atAdapter.decode(it) }
    )
  }

  /**
   * Convenience overload that passes a mapper copying the five columns positionally into
   * Registered_company, so the constructor order must match the SELECT order.
   */
  public fun selectAllRegisteredCompanies(): Query<Registered_company> =
      selectAllRegisteredCompanies { id, name, db_path, created_at, last_opened_at ->
    Registered_company(
      id,
      name,
      db_path,
      created_at,
      last_opened_at
    )
  }

  /**
   * Uses the same column mapping as the list read, but the SQL and the id binding live in
   * SelectRegisteredCompanyByIdQuery. An unknown id yields zero rows rather than an error.
   */
  public fun <T : Any> selectRegisteredCompanyById(id: String, mapper: (
    id: String,
    name: String,
    db_path: String,
    created_at: Instant,
    last_opened_at: Instant?,
  ) -> T): Query<T> = SelectRegisteredCompanyByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      registered_companyAdapter.created_atAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)?.let { registered_companyAdapter.last_opened_atAdapter.decode(it) }
    )
  }

  /**
   * The lambda names its first parameter id_ so it does not shadow the method's id argument.
   */
  public fun selectRegisteredCompanyById(id: String): Query<Registered_company> =
      selectRegisteredCompanyById(id) { id_, name, db_path, created_at, last_opened_at ->
    Registered_company(
      id_,
      name,
      db_path,
      created_at,
      last_opened_at
    )
  }

  /**
   * Returns only the value column for the given key. A missing key gives no row, and the !! would
   * throw only if a stored value were NULL.
   */
  public fun selectAppPref(key: String): Query<String> = SelectAppPrefQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads every preference with no ORDER BY, so row order is whatever SQLite returns, and callers
   * that need a stable order must sort. The column is named value in SQL and value_ in Kotlin.
   */
  public fun <T : Any> selectAllAppPrefs(mapper: (key: String, value_: String) -> T): Query<T> =
      Query(407030044, arrayOf("app_pref"), driver, "registry.sq", "selectAllAppPrefs",
      "SELECT app_pref.key, app_pref.value FROM app_pref") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAllAppPrefs(): Query<App_pref> = selectAllAppPrefs { key, value_ ->
    App_pref(
      key,
      value_
    )
  }

  /**
   * The position and size columns use getLong without !! and stay null when unset. maximized is
   * read with getBoolean and !!, so a NULL there throws.
   */
  public fun <T : Any> selectWindowState(id: String, mapper: (
    id: String,
    x: Long?,
    y: Long?,
    width: Long?,
    height: Long?,
    maximized: Boolean,
  ) -> T): Query<T> = SelectWindowStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getBoolean(5)!!
    )
  }

  /**
   * Builds Window_state from the six columns in SELECT order, with id_ avoiding a clash with the
   * argument.
   */
  public fun selectWindowState(id: String): Query<Window_state> = selectWindowState(id) { id_, x, y,
      width, height, maximized ->
    Window_state(
      id_,
      x,
      y,
      width,
      height,
      maximized
    )
  }

  /**
   * Lists one workspace's backups, newest created_at first, through the SQL in
   * SelectBackupRecordsQuery. Of the thirteen columns, only company_id, last_verified_at and
   * verify_status may be NULL. The !! on the rest throws on NULL, and getLong supplies size_bytes
   * and schema_version.
   */
  public fun <T : Any> selectBackupRecords(workspace_id: String, mapper: (
    id: String,
    workspace_id: String,
    company_id: String?,
    company_name: String,
    file_path: String,
    created_at: Instant,
    size_bytes: Long,
    kind: String,
    app_version: String,
    schema_version: Long,
    sha256: String,
    last_verified_at: Instant?,
    verify_status: String?,
  ) -> T): Query<T> = SelectBackupRecordsQuery(workspace_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      backup_recordAdapter.created_atAdapter.decode(cursor.getString(5)!!),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)?.let { backup_recordAdapter.last_verified_atAdapter.decode(it) },
      cursor.getString(12)
    )
  }

  /**
   * The lambda's workspace_id_ avoids shadowing the method argument. Field order passed to
   * Backup_record matches the SELECT list.
   */
  public fun selectBackupRecords(workspace_id: String): Query<Backup_record> =
      selectBackupRecords(workspace_id) { id, workspace_id_, company_id, company_name, file_path,
      created_at, size_bytes, kind, app_version, schema_version, sha256, last_verified_at,
      verify_status ->
    Backup_record(
      id,
      workspace_id_,
      company_id,
      company_name,
      file_path,
      created_at,
      size_bytes,
      kind,
      app_version,
      schema_version,
      sha256,
      last_verified_at,
      verify_status
    )
  }

  /**
   * Same mapping as selectBackupRecords but across all workspaces, newest first. It is built with
   * the Query factory because it binds nothing.
   */
  public fun <T : Any> selectAllBackupRecords(mapper: (
    id: String,
    workspace_id: String,
    company_id: String?,
    company_name: String,
    file_path: String,
    created_at: Instant,
    size_bytes: Long,
    kind: String,
    app_version: String,
    schema_version: Long,
    sha256: String,
    last_verified_at: Instant?,
    verify_status: String?,
  ) -> T): Query<T> = Query(-1655194061, arrayOf("backup_record"), driver, "registry.sq",
      "selectAllBackupRecords",
      "SELECT backup_record.id, backup_record.workspace_id, backup_record.company_id, backup_record.company_name, backup_record.file_path, backup_record.created_at, backup_record.size_bytes, backup_record.kind, backup_record.app_version, backup_record.schema_version, backup_record.sha256, backup_record.last_verified_at, backup_record.verify_status FROM backup_record ORDER BY created_at DESC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      backup_recordAdapter.created_atAdapter.decode(cursor.getString(5)!!),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)?.let { backup_recordAdapter.last_verified_atAdapter.decode(it) },
      cursor.getString(12)
    )
  }

  /**
   * Default overload of the cross-workspace list, building Backup_record in SELECT column order.
   */
  public fun selectAllBackupRecords(): Query<Backup_record> =
      selectAllBackupRecords { id, workspace_id, company_id, company_name, file_path, created_at,
      size_bytes, kind, app_version, schema_version, sha256, last_verified_at, verify_status ->
    Backup_record(
      id,
      workspace_id,
      company_id,
      company_name,
      file_path,
      created_at,
      size_bytes,
      kind,
      app_version,
      schema_version,
      sha256,
      last_verified_at,
      verify_status
    )
  }

  /**
   * Looks up one backup by id through SelectBackupRecordByIdQuery. The thirteen-column mapping is
   * repeated in each backup read, so a column change must be made in all of them.
   */
  public fun <T : Any> selectBackupRecordById(id: String, mapper: (
    id: String,
    workspace_id: String,
    company_id: String?,
    company_name: String,
    file_path: String,
    created_at: Instant,
    size_bytes: Long,
    kind: String,
    app_version: String,
    schema_version: Long,
    sha256: String,
    last_verified_at: Instant?,
    verify_status: String?,
  ) -> T): Query<T> = SelectBackupRecordByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      backup_recordAdapter.created_atAdapter.decode(cursor.getString(5)!!),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)?.let { backup_recordAdapter.last_verified_atAdapter.decode(it) },
      cursor.getString(12)
    )
  }

  public fun selectBackupRecordById(id: String): Query<Backup_record> =
      selectBackupRecordById(id) { id_, workspace_id, company_id, company_name, file_path,
      created_at, size_bytes, kind, app_version, schema_version, sha256, last_verified_at,
      verify_status ->
    Backup_record(
      id_,
      workspace_id,
      company_id,
      company_name,
      file_path,
      created_at,
      size_bytes,
      kind,
      app_version,
      schema_version,
      sha256,
      last_verified_at,
      verify_status
    )
  }

  /**
   * Looks up backups by file_path. The SQL has no LIMIT, so if several records share a path, all
   * of them are returned.
   */
  public fun <T : Any> selectBackupRecordByPath(file_path: String, mapper: (
    id: String,
    workspace_id: String,
    company_id: String?,
    company_name: String,
    file_path: String,
    created_at: Instant,
    size_bytes: Long,
    kind: String,
    app_version: String,
    schema_version: Long,
    sha256: String,
    last_verified_at: Instant?,
    verify_status: String?,
  ) -> T): Query<T> = SelectBackupRecordByPathQuery(file_path) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      backup_recordAdapter.created_atAdapter.decode(cursor.getString(5)!!),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)?.let { backup_recordAdapter.last_verified_atAdapter.decode(it) },
      cursor.getString(12)
    )
  }

  public fun selectBackupRecordByPath(file_path: String): Query<Backup_record> =
      selectBackupRecordByPath(file_path) { id, workspace_id, company_id, company_name, file_path_,
      created_at, size_bytes, kind, app_version, schema_version, sha256, last_verified_at,
      verify_status ->
    Backup_record(
      id,
      workspace_id,
      company_id,
      company_name,
      file_path_,
      created_at,
      size_bytes,
      kind,
      app_version,
      schema_version,
      sha256,
      last_verified_at,
      verify_status
    )
  }

  /**
   * Returns a workspace's newest backup: the SQL orders by created_at DESC and keeps one row with
   * LIMIT 1. An empty workspace gives no row. When two records share the newest created_at, the
   * query does not fix which one comes back.
   */
  public fun <T : Any> selectLatestBackupRecord(workspace_id: String, mapper: (
    id: String,
    workspace_id: String,
    company_id: String?,
    company_name: String,
    file_path: String,
    created_at: Instant,
    size_bytes: Long,
    kind: String,
    app_version: String,
    schema_version: Long,
    sha256: String,
    last_verified_at: Instant?,
    verify_status: String?,
  ) -> T): Query<T> = SelectLatestBackupRecordQuery(workspace_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      backup_recordAdapter.created_atAdapter.decode(cursor.getString(5)!!),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)?.let { backup_recordAdapter.last_verified_atAdapter.decode(it) },
      cursor.getString(12)
    )
  }

  public fun selectLatestBackupRecord(workspace_id: String): Query<Backup_record> =
      selectLatestBackupRecord(workspace_id) { id, workspace_id_, company_id, company_name,
      file_path, created_at, size_bytes, kind, app_version, schema_version, sha256, last_verified_at,
      verify_status ->
    Backup_record(
      id,
      workspace_id_,
      company_id,
      company_name,
      file_path,
      created_at,
      size_bytes,
      kind,
      app_version,
      schema_version,
      sha256,
      last_verified_at,
      verify_status
    )
  }

  /**
   * limit is bound as the LIMIT parameter, and rows come newest first, with ties on created_at
   * broken by ascending id so repeated reads list them the same way. Example: limit 20 over 35
   * rows returns the 20 newest. In SQLite a negative limit means no upper bound, and 0 returns
   * nothing. sub and route may be NULL, while is_read uses getBoolean with !!.
   */
  public fun <T : Any> selectNotifications(
    workspace_id: String,
    limit: Long,
    mapper: (
      id: String,
      workspace_id: String,
      source: String,
      kind: String,
      title: String,
      sub: String?,
      created_at: Instant,
      is_read: Boolean,
      route: String?,
    ) -> T,
  ): Query<T> = SelectNotificationsQuery(workspace_id, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      notificationAdapter.created_atAdapter.decode(cursor.getString(6)!!),
      cursor.getBoolean(7)!!,
      cursor.getString(8)
    )
  }

  /**
   * Default overload building Notification in SELECT order, with workspace_id_ avoiding a clash
   * with the argument.
   */
  public fun selectNotifications(workspace_id: String, limit: Long): Query<Notification> =
      selectNotifications(workspace_id, limit) { id, workspace_id_, source, kind, title, sub,
      created_at, is_read, route ->
    Notification(
      id,
      workspace_id_,
      source,
      kind,
      title,
      sub,
      created_at,
      is_read,
      route
    )
  }

  /**
   * COUNT(*) always yields exactly one row, 0 when nothing matches, so the !! never sees NULL.
   * Unread means is_read = 0, the value that markNotificationRead and markAllNotificationsRead
   * replace with 1.
   */
  public fun countUnreadNotifications(workspace_id: String): Query<Long> =
      CountUnreadNotificationsQuery(workspace_id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertRegisteredCompany(
    id: String,
    name: String,
    db_path: String,
    created_at: Instant,
    last_opened_at: Instant?,
  ): QueryResult<Long> {
    // Plain INSERT without a conflict clause, so a row that violates a table constraint makes the
    // driver raise an error instead of being skipped. The trailing 5 is the placeholder count and
    // must equal the number of binds below.
    val result = driver.execute(164680138, """INSERT INTO registered_company (id, name, db_path, created_at, last_opened_at) VALUES (?, ?, ?, ?, ?)""", 5) {
      // parameterIndex increments after each bind, so binds must follow the column list: id to 0,
      // name to 1, db_path to 2, created_at to 3 and last_opened_at to 4.
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, name)
      bindString(parameterIndex++, db_path)
      // Instants are stored as the adapter's string encoding. ORDER BY and comparisons on these
      // columns therefore follow text order, which matches time order only if the encoding sorts
      // chronologically.
      bindString(parameterIndex++,
          registered_companyAdapter.created_atAdapter.encode(created_at))
      // A null last_opened_at binds SQL NULL, marking a company that has never been opened.
      bindString(parameterIndex++, last_opened_at?.let {
          registered_companyAdapter.last_opened_atAdapter.encode(it) })
    }
    // Runs after the statement so listeners on registered_company queries re-run and see the new
    // row. The identifier matches the one passed to execute.
    notifyQueries(164680138) { emit ->
      emit("registered_company")
    }
    // The QueryResult carries the driver-reported count of affected rows.
    return result
  }

  /**
   * The parameter list puts last_opened_at before id to match the SET-then-WHERE placeholder
   * order. Passing null clears the timestamp, which moves the company to the end of
   * selectAllRegisteredCompanies.
   */
  public fun updateLastOpened(last_opened_at: Instant?, id: String): QueryResult<Long> {
    val result = driver.execute(1011881312, """UPDATE registered_company SET last_opened_at = ? WHERE id = ?""", 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, last_opened_at?.let {
          registered_companyAdapter.last_opened_atAdapter.encode(it) })
      bindString(parameterIndex++, id)
    }
    notifyQueries(1011881312) { emit ->
      emit("registered_company")
    }
    return result
  }

  public fun deleteRegisteredCompany(id: String): QueryResult<Long> {
    // Deleting an id that does not exist affects 0 rows and raises no error. Listeners are
    // notified either way.
    val result = driver.execute(-1698754280, """DELETE FROM registered_company WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-1698754280) { emit ->
      emit("registered_company")
    }
    return result
  }

  public fun upsertAppPref(key: String, value_: String): QueryResult<Long> {
    // Upsert keyed on key: if a row with this key exists, ON CONFLICT replaces only its value with
    // excluded.value, and otherwise a new row is inserted. Example: saving theme as dark and then
    // as light leaves one row holding light. SQLite requires a unique index or primary key on key
    // for this conflict target. trimMargin strips the | margins from the SQL.
    val result = driver.execute(1223516573, """
        |INSERT INTO app_pref (key, value) VALUES (?, ?)
        |ON CONFLICT(key) DO UPDATE SET value = excluded.value
        """.trimMargin(), 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
      bindString(parameterIndex++, value_)
    }
    notifyQueries(1223516573) { emit ->
      emit("app_pref")
    }
    return result
  }

  public fun upsertWindowState(
    id: String,
    x: Long?,
    y: Long?,
    width: Long?,
    height: Long?,
    maximized: Boolean,
  ): QueryResult<Long> {
    // Same upsert pattern keyed on id, but every non-key column is overwritten from excluded.
    // Calling it with null x, y, width or height therefore replaces the stored values with NULL
    // rather than keeping the old ones.
    val result = driver.execute(-69454918, """
        |INSERT INTO window_state (id, x, y, width, height, maximized) VALUES (?, ?, ?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET x = excluded.x, y = excluded.y, width = excluded.width, height = excluded.height, maximized = excluded.maximized
        """.trimMargin(), 6) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindLong(parameterIndex++, x)
      bindLong(parameterIndex++, y)
      bindLong(parameterIndex++, width)
      bindLong(parameterIndex++, height)
      // maximized is bound with bindBoolean, pairing with getBoolean in selectWindowState.
      bindBoolean(parameterIndex++, maximized)
    }
    notifyQueries(-69454918) { emit ->
      emit("window_state")
    }
    return result
  }

  public fun deleteAppPref(key: String): QueryResult<Long> {
    // Removing a missing key affects 0 rows, and selectAppPref then returns no row for it.
    val result = driver.execute(497955233, """DELETE FROM app_pref WHERE key = ?""", 1) {
      bindString(0, key)
    }
    notifyQueries(497955233) { emit ->
      emit("app_pref")
    }
    return result
  }

  public fun insertBackupRecord(
    id: String,
    workspace_id: String,
    company_id: String?,
    company_name: String,
    file_path: String,
    created_at: Instant,
    size_bytes: Long,
    kind: String,
    app_version: String,
    schema_version: Long,
    sha256: String,
    last_verified_at: Instant?,
    verify_status: String?,
  ): QueryResult<Long> {
    // Thirteen placeholders are bound below in column-list order. company_id and verify_status
    // bind NULL when null, and last_verified_at is encoded only when present.
    val result = driver.execute(-403504860, """
        |INSERT INTO backup_record (id, workspace_id, company_id, company_name, file_path, created_at, size_bytes, kind, app_version, schema_version, sha256, last_verified_at, verify_status)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, workspace_id)
      bindString(parameterIndex++, company_id)
      bindString(parameterIndex++, company_name)
      bindString(parameterIndex++, file_path)
      bindString(parameterIndex++, backup_recordAdapter.created_atAdapter.encode(created_at))
      bindLong(parameterIndex++, size_bytes)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, app_version)
      bindLong(parameterIndex++, schema_version)
      bindString(parameterIndex++, sha256)
      bindString(parameterIndex++, last_verified_at?.let {
          backup_recordAdapter.last_verified_atAdapter.encode(it) })
      bindString(parameterIndex++, verify_status)
    }
    notifyQueries(-403504860) { emit ->
      emit("backup_record")
    }
    return result
  }

  public fun updateBackupVerification(
    last_verified_at: Instant?,
    verify_status: String?,
    id: String,
  ): QueryResult<Long> {
    // Sets both verification fields of one backup together, and passing nulls clears them. Binds
    // go last_verified_at, verify_status, id, matching the placeholders.
    val result = driver.execute(481972926, """UPDATE backup_record SET last_verified_at = ?, verify_status = ? WHERE id = ?""", 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, last_verified_at?.let {
          backup_recordAdapter.last_verified_atAdapter.encode(it) })
      bindString(parameterIndex++, verify_status)
      bindString(parameterIndex++, id)
    }
    notifyQueries(481972926) { emit ->
      emit("backup_record")
    }
    return result
  }

  public fun deleteBackupRecord(id: String): QueryResult<Long> {
    // An absent id means 0 affected rows. Only the database row is removed here, not any file at
    // file_path.
    val result = driver.execute(-634263274, """DELETE FROM backup_record WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-634263274) { emit ->
      emit("backup_record")
    }
    return result
  }

  public fun insertNotificationIfAbsent(
    id: String,
    workspace_id: String,
    source: String,
    kind: String,
    title: String,
    sub: String?,
    created_at: Instant,
    is_read: Boolean,
    route: String?,
  ): QueryResult<Long> {
    // With INSERT OR IGNORE, a row that conflicts with an existing one on a unique or primary-key
    // constraint is skipped. The stored row, including its is_read flag, stays unchanged and the
    // result reports 0 rows, while a fresh row reports 1. Listeners are notified in both cases.
    val result = driver.execute(-1642155982, """
        |INSERT OR IGNORE INTO notification (id, workspace_id, source, kind, title, sub, created_at, is_read, route)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, workspace_id)
      bindString(parameterIndex++, source)
      bindString(parameterIndex++, kind)
      bindString(parameterIndex++, title)
      bindString(parameterIndex++, sub)
      bindString(parameterIndex++, notificationAdapter.created_atAdapter.encode(created_at))
      bindBoolean(parameterIndex++, is_read)
      bindString(parameterIndex++, route)
    }
    notifyQueries(-1642155982) { emit ->
      emit("notification")
    }
    return result
  }

  public fun markNotificationRead(id: String): QueryResult<Long> {
    // Sets the flag to the integer 1 whatever its current value, so repeating the call leaves the
    // row read and still counts one affected row.
    val result = driver.execute(-551823578, """UPDATE notification SET is_read = 1 WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-551823578) { emit ->
      emit("notification")
    }
    return result
  }

  public fun markAllNotificationsRead(workspace_id: String): QueryResult<Long> {
    // Marks every notification of the workspace read in one statement, after which
    // countUnreadNotifications returns 0 for it.
    val result = driver.execute(1711943298, """UPDATE notification SET is_read = 1 WHERE workspace_id = ?""", 1) {
      bindString(0, workspace_id)
    }
    notifyQueries(1711943298) { emit ->
      emit("notification")
    }
    return result
  }

  public fun deleteTaskNotificationsNotIn(workspace_id: String, keepIds: Collection<String>):
      QueryResult<Long> {
    // createArguments renders a parenthesised list of keepIds.size placeholders. Example: keepIds
    // a and b give (?, ?), so the statement takes 3 parameters, with workspace_id at 0, a at 1 and
    // b at 2.
    val keepIdsIndexes = createArguments(count = keepIds.size)
    // The SQL text changes with the list length, so the identifier is null and the driver does not
    // cache the statement under a fixed key. Only rows whose source is the literal TASK are
    // affected. With an empty keepIds the list is (), which SQLite accepts, so every TASK
    // notification of the workspace is deleted.
    val result = driver.execute(null, """DELETE FROM notification WHERE workspace_id = ? AND source = 'TASK' AND id NOT IN $keepIdsIndexes""", 1 + keepIds.size) {
      var parameterIndex = 0
      bindString(parameterIndex++, workspace_id)
      keepIds.forEach { keepIds_ ->
        bindString(parameterIndex++, keepIds_)
      }
    }
    // Uses a fixed identifier even though execute passed null, because listeners are reached
    // through the emitted table name.
    notifyQueries(2026776152) { emit ->
      emit("notification")
    }
    return result
  }

  public fun deleteOldNotifications(workspace_id: String, created_at: Instant): QueryResult<Long> {
    // Removes rows strictly older than the cutoff, so a row exactly at the cutoff is kept. The
    // cutoff is encoded with the same adapter as the stored created_at values, and < compares
    // those encodings as stored.
    val result = driver.execute(-520447772, """DELETE FROM notification WHERE workspace_id = ? AND created_at < ?""", 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, workspace_id)
      bindString(parameterIndex++, notificationAdapter.created_atAdapter.encode(created_at))
    }
    notifyQueries(-520447772) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * Query subclass for a bound id. execute runs the SELECT with this id each time the query is
   * executed, and the listener hooks subscribe to registered_company so a notifyQueries on that
   * table reaches this query's listeners.
   */
  private inner class SelectRegisteredCompanyByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("registered_company", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("registered_company", listener = listener)
    }

    /**
     * The trailing 1 is the parameter count, and bindString(0, id) fills the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1686852185, """SELECT registered_company.id, registered_company.name, registered_company.db_path, registered_company.created_at, registered_company.last_opened_at FROM registered_company WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "registry.sq:selectRegisteredCompanyById"
  }

  /**
   * Bound by key and selects only the value column, so the caller receives the string alone.
   */
  private inner class SelectAppPrefQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("app_pref", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("app_pref", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1426183472, """SELECT value FROM app_pref WHERE key = ?""", mapper, 1)
        {
      bindString(0, key)
    }

    override fun toString(): String = "registry.sq:selectAppPref"
  }

  /**
   * Subscribes to window_state, the table that upsertWindowState notifies.
   */
  private inner class SelectWindowStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("window_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("window_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(982951373, """SELECT window_state.id, window_state.x, window_state.y, window_state.width, window_state.height, window_state.maximized FROM window_state WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "registry.sq:selectWindowState"
  }

  /**
   * Re-runs on any backup_record change, including rows of other workspaces, because listeners are
   * registered per table rather than per row.
   */
  private inner class SelectBackupRecordsQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("backup_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("backup_record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1116490132, """SELECT backup_record.id, backup_record.workspace_id, backup_record.company_id, backup_record.company_name, backup_record.file_path, backup_record.created_at, backup_record.size_bytes, backup_record.kind, backup_record.app_version, backup_record.schema_version, backup_record.sha256, backup_record.last_verified_at, backup_record.verify_status FROM backup_record WHERE workspace_id = ? ORDER BY created_at DESC""",
        mapper, 1) {
      bindString(0, workspace_id)
    }

    override fun toString(): String = "registry.sq:selectBackupRecords"
  }

  /**
   * Bound by id and subscribed to backup_record like the other backup reads.
   */
  private inner class SelectBackupRecordByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("backup_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("backup_record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1132123303, """SELECT backup_record.id, backup_record.workspace_id, backup_record.company_id, backup_record.company_name, backup_record.file_path, backup_record.created_at, backup_record.size_bytes, backup_record.kind, backup_record.app_version, backup_record.schema_version, backup_record.sha256, backup_record.last_verified_at, backup_record.verify_status FROM backup_record WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "registry.sq:selectBackupRecordById"
  }

  /**
   * Bound by file_path, matched with = so the comparison is exact.
   */
  private inner class SelectBackupRecordByPathQuery<out T : Any>(
    public val file_path: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("backup_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("backup_record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1343558941, """SELECT backup_record.id, backup_record.workspace_id, backup_record.company_id, backup_record.company_name, backup_record.file_path, backup_record.created_at, backup_record.size_bytes, backup_record.kind, backup_record.app_version, backup_record.schema_version, backup_record.sha256, backup_record.last_verified_at, backup_record.verify_status FROM backup_record WHERE file_path = ?""",
        mapper, 1) {
      bindString(0, file_path)
    }

    override fun toString(): String = "registry.sq:selectBackupRecordByPath"
  }

  /**
   * The LIMIT 1 is fixed in the SQL, unlike the bound limit in SelectNotificationsQuery.
   */
  private inner class SelectLatestBackupRecordQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("backup_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("backup_record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-530218738, """SELECT backup_record.id, backup_record.workspace_id, backup_record.company_id, backup_record.company_name, backup_record.file_path, backup_record.created_at, backup_record.size_bytes, backup_record.kind, backup_record.app_version, backup_record.schema_version, backup_record.sha256, backup_record.last_verified_at, backup_record.verify_status FROM backup_record WHERE workspace_id = ? ORDER BY created_at DESC LIMIT 1""",
        mapper, 1) {
      bindString(0, workspace_id)
    }

    override fun toString(): String = "registry.sq:selectLatestBackupRecord"
  }

  /**
   * Carries two bound values, workspace_id at index 0 and limit at index 1, so the statement
   * declares 2 parameters.
   */
  private inner class SelectNotificationsQuery<out T : Any>(
    public val workspace_id: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("notification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("notification", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1210362164, """SELECT notification.id, notification.workspace_id, notification.source, notification.kind, notification.title, notification.sub, notification.created_at, notification.is_read, notification.route FROM notification WHERE workspace_id = ? ORDER BY created_at DESC, id LIMIT ?""",
        mapper, 2) {
      bindString(0, workspace_id)
      bindLong(1, limit)
    }

    override fun toString(): String = "registry.sq:selectNotifications"
  }

  /**
   * Registered on the notification table, so each insert, read-flag change or delete there prompts
   * a recount.
   */
  private inner class CountUnreadNotificationsQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("notification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("notification", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1469055742, """SELECT COUNT(*) FROM notification WHERE workspace_id = ? AND is_read = 0""",
        mapper, 1) {
      bindString(0, workspace_id)
    }

    override fun toString(): String = "registry.sq:countUnreadNotifications"
  }
}
