/*
 * Runs the SQL for the audit_event table and the single-row audit_chain_head table over a
 * SqlDriver. Reads are returned as SQLDelight Query objects, and writes run at once. Each read
 * comes as a pair: a generic method that hands every column of a row to a caller-supplied mapper,
 * and an overload that builds Audit_event or Audit_chain_head from those columns. The ts column is
 * stored as text and passes through audit_eventAdapter.tsAdapter on every read and write,
 * including the bound time filters. Reads that take arguments use private inner Query subclasses
 * that listen on audit_event, and both writes call notifyQueries with their table name so that
 * listening queries run again.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

/**
 * Passes the driver to TransacterImpl, which supplies notifyQueries. Values written by
 * insertAuditEvent are read back through tsAdapter.decode, so its encode and decode must
 * round-trip.
 */
public class AuditQueries(
  driver: SqlDriver,
  private val audit_eventAdapter: Audit_event.Adapter,
) : TransacterImpl(driver) {
  /**
   * Sorts by sequence in descending order and keeps one row, so the result is the event with the
   * largest sequence, or no row when audit_event is empty. Columns 0 to 6, 11 and 12 are read with
   * !!, so a NULL in any of them throws. Columns 7 to 10 pass through as nullable. The table-name
   * array ties this query to notifications for audit_event.
   */
  public fun <T : Any> selectLastAuditEvent(mapper: (
    id: String,
    company_id: String,
    ts: Instant,
    profile: String,
    entity_type: String,
    entity_id: String,
    operation: String,
    prev_state_hash: String?,
    new_state_hash: String?,
    metadata_json: String?,
    prev_audit_hash: String?,
    audit_hash: String,
    sequence: Long,
  ) -> T): Query<T> = Query(1280064250, arrayOf("audit_event"), driver, "audit.sq",
      "selectLastAuditEvent",
      "SELECT audit_event.id, audit_event.company_id, audit_event.ts, audit_event.profile, audit_event.entity_type, audit_event.entity_id, audit_event.operation, audit_event.prev_state_hash, audit_event.new_state_hash, audit_event.metadata_json, audit_event.prev_audit_hash, audit_event.audit_hash, audit_event.sequence FROM audit_event ORDER BY sequence DESC LIMIT 1"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      audit_eventAdapter.tsAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Same query, with the columns passed to the Audit_event constructor in order.
   */
  public fun selectLastAuditEvent(): Query<Audit_event> = selectLastAuditEvent { id, company_id,
      ts, profile, entity_type, entity_id, operation, prev_state_hash, new_state_hash,
      metadata_json, prev_audit_hash, audit_hash, sequence ->
    Audit_event(
      id,
      company_id,
      ts,
      profile,
      entity_type,
      entity_id,
      operation,
      prev_state_hash,
      new_state_hash,
      metadata_json,
      prev_audit_hash,
      audit_hash,
      sequence
    )
  }

  /**
   * Returns every event in ascending sequence order as one result over the whole table.
   * selectAuditEventsAfterSequence reads in the same order, but in bounded batches.
   */
  public fun <T : Any> selectAllAuditEventsOrdered(mapper: (
    id: String,
    company_id: String,
    ts: Instant,
    profile: String,
    entity_type: String,
    entity_id: String,
    operation: String,
    prev_state_hash: String?,
    new_state_hash: String?,
    metadata_json: String?,
    prev_audit_hash: String?,
    audit_hash: String,
    sequence: Long,
  ) -> T): Query<T> = Query(166064277, arrayOf("audit_event"), driver, "audit.sq",
      "selectAllAuditEventsOrdered",
      "SELECT audit_event.id, audit_event.company_id, audit_event.ts, audit_event.profile, audit_event.entity_type, audit_event.entity_id, audit_event.operation, audit_event.prev_state_hash, audit_event.new_state_hash, audit_event.metadata_json, audit_event.prev_audit_hash, audit_event.audit_hash, audit_event.sequence FROM audit_event ORDER BY sequence ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      audit_eventAdapter.tsAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Audit_event form of the ascending read.
   */
  public fun selectAllAuditEventsOrdered(): Query<Audit_event> = selectAllAuditEventsOrdered {
      id, company_id, ts, profile, entity_type, entity_id, operation, prev_state_hash,
      new_state_hash, metadata_json, prev_audit_hash, audit_hash, sequence ->
    Audit_event(
      id,
      company_id,
      ts,
      profile,
      entity_type,
      entity_id,
      operation,
      prev_state_hash,
      new_state_hash,
      metadata_json,
      prev_audit_hash,
      audit_hash,
      sequence
    )
  }

  /**
   * Returns events whose sequence is strictly greater than sequence, in ascending order, and at
   * most value of them, because value binds to LIMIT. Example: sequence 10 and value 5 give the
   * five lowest sequences above 10, such as 11 to 15. Passing the last sequence of one batch as
   * the next call's sequence walks the table with no repeats. A row whose sequence equals the
   * argument is excluded.
   */
  public fun <T : Any> selectAuditEventsAfterSequence(
    sequence: Long,
    value: Long,
    mapper: (
      id: String,
      company_id: String,
      ts: Instant,
      profile: String,
      entity_type: String,
      entity_id: String,
      operation: String,
      prev_state_hash: String?,
      new_state_hash: String?,
      metadata_json: String?,
      prev_audit_hash: String?,
      audit_hash: String,
      sequence: Long,
    ) -> T,
  ): Query<T> = SelectAuditEventsAfterSequenceQuery(sequence, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      audit_eventAdapter.tsAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * value_ is passed on as the row limit. The lambda names its last column sequence_ so it does
   * not hide the method's sequence argument.
   */
  public fun selectAuditEventsAfterSequence(sequence: Long, value_: Long):
      Query<Audit_event> = selectAuditEventsAfterSequence(sequence, value_) { id, company_id, ts,
      profile, entity_type, entity_id, operation, prev_state_hash, new_state_hash, metadata_json,
      prev_audit_hash, audit_hash, sequence_ ->
    Audit_event(
      id,
      company_id,
      ts,
      profile,
      entity_type,
      entity_id,
      operation,
      prev_state_hash,
      new_state_hash,
      metadata_json,
      prev_audit_hash,
      audit_hash,
      sequence_
    )
  }

  /**
   * Counts rows for every company_id. COUNT(*) always returns one row with 0, not NULL, for an
   * empty table, so the !! holds.
   */
  public fun countAllAuditEvents(): Query<Long> = Query(-1279855079, arrayOf("audit_event"), driver,
      "audit.sq", "countAllAuditEvents", "SELECT COUNT(*) FROM audit_event") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads the head row with id = 1, the only id that upsertAuditChainHead writes, so the result
   * has zero rows or one. It has none until the first upsert. last_hash is the only nullable
   * column.
   */
  public fun <T : Any> selectAuditChainHead(mapper: (
    id: Long,
    event_count: Long,
    last_sequence: Long,
    last_hash: String?,
  ) -> T): Query<T> = Query(-37555477, arrayOf("audit_chain_head"), driver, "audit.sq",
      "selectAuditChainHead",
      "SELECT audit_chain_head.id, audit_chain_head.event_count, audit_chain_head.last_sequence, audit_chain_head.last_hash FROM audit_chain_head WHERE id = 1"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Builds Audit_chain_head from the head row's four columns.
   */
  public fun selectAuditChainHead(): Query<Audit_chain_head> = selectAuditChainHead { id,
      event_count, last_sequence, last_hash ->
    Audit_chain_head(
      id,
      event_count,
      last_sequence,
      last_hash
    )
  }

  /**
   * Returns the events of one entity in ascending sequence order. It matches on both entity_type
   * and entity_id, so the same entity_id under another entity_type is left out.
   */
  public fun <T : Any> selectAuditEventsByEntity(
    entity_type: String,
    entity_id: String,
    mapper: (
      id: String,
      company_id: String,
      ts: Instant,
      profile: String,
      entity_type: String,
      entity_id: String,
      operation: String,
      prev_state_hash: String?,
      new_state_hash: String?,
      metadata_json: String?,
      prev_audit_hash: String?,
      audit_hash: String,
      sequence: Long,
    ) -> T,
  ): Query<T> = SelectAuditEventsByEntityQuery(entity_type, entity_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      audit_eventAdapter.tsAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * The trailing underscores on entity_type_ and entity_id_ keep the row's values apart from the
   * filter arguments of the same name.
   */
  public fun selectAuditEventsByEntity(entity_type: String, entity_id: String): Query<Audit_event>
      = selectAuditEventsByEntity(entity_type, entity_id) { id, company_id, ts, profile,
      entity_type_, entity_id_, operation, prev_state_hash, new_state_hash, metadata_json,
      prev_audit_hash, audit_hash, sequence ->
    Audit_event(
      id,
      company_id,
      ts,
      profile,
      entity_type_,
      entity_id_,
      operation,
      prev_state_hash,
      new_state_hash,
      metadata_json,
      prev_audit_hash,
      audit_hash,
      sequence
    )
  }

  /**
   * Pages one company's events, newest first. Example: limit 20 and offset 40 skip the 40 highest
   * sequences and return the next 20. The offset counts down from the current highest sequence, so
   * inserts made between page requests shift the later pages.
   */
  public fun <T : Any> selectAuditEventsPaged(
    company_id: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      company_id: String,
      ts: Instant,
      profile: String,
      entity_type: String,
      entity_id: String,
      operation: String,
      prev_state_hash: String?,
      new_state_hash: String?,
      metadata_json: String?,
      prev_audit_hash: String?,
      audit_hash: String,
      sequence: Long,
    ) -> T,
  ): Query<T> = SelectAuditEventsPagedQuery(company_id, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      audit_eventAdapter.tsAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Audit_event form of the paged read. company_id_ in the lambda is the row's value, not the
   * argument.
   */
  public fun selectAuditEventsPaged(
    company_id: String,
    limit: Long,
    offset: Long,
  ): Query<Audit_event> = selectAuditEventsPaged(company_id, limit, offset) { id, company_id_, ts,
      profile, entity_type, entity_id, operation, prev_state_hash, new_state_hash, metadata_json,
      prev_audit_hash, audit_hash, sequence ->
    Audit_event(
      id,
      company_id_,
      ts,
      profile,
      entity_type,
      entity_id,
      operation,
      prev_state_hash,
      new_state_hash,
      metadata_json,
      prev_audit_hash,
      audit_hash,
      sequence
    )
  }

  /**
   * Counts one company's rows, the same set that selectAuditEventsPaged pages through. Example: 45
   * rows at limit 20 give three pages, the last holding 5.
   */
  public fun countAuditEvents(company_id: String): Query<Long> = CountAuditEventsQuery(company_id)
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Filtered, paged read for one company, where each null filter argument switches its condition
   * off. fromTs is inclusive and toTs is exclusive: a range from 10:00 to 11:00 keeps an event at
   * 10:00:00 but not one at 11:00:00. search is bound unchanged to LIKE against entity_id,
   * profile, metadata_json and operation. It therefore needs its own % wildcards for a substring
   * match; without them the whole value must match.
   */
  public fun <T : Any> selectAuditEventsFiltered(
    companyId: String,
    entityType: String?,
    operation: String?,
    fromTs: Instant?,
    toTs: Instant?,
    search: String?,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      company_id: String,
      ts: Instant,
      profile: String,
      entity_type: String,
      entity_id: String,
      operation: String,
      prev_state_hash: String?,
      new_state_hash: String?,
      metadata_json: String?,
      prev_audit_hash: String?,
      audit_hash: String,
      sequence: Long,
    ) -> T,
  ): Query<T> = SelectAuditEventsFilteredQuery(companyId, entityType, operation, fromTs, toTs,
      search, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      audit_eventAdapter.tsAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * operation_ in the lambda is the row's column, separate from the operation filter argument.
   */
  public fun selectAuditEventsFiltered(
    companyId: String,
    entityType: String?,
    operation: String?,
    fromTs: Instant?,
    toTs: Instant?,
    search: String?,
    limit: Long,
    offset: Long,
  ): Query<Audit_event> = selectAuditEventsFiltered(companyId, entityType, operation, fromTs, toTs,
      search, limit, offset) { id, company_id, ts, profile, entity_type, entity_id, operation_,
      prev_state_hash, new_state_hash, metadata_json, prev_audit_hash, audit_hash, sequence ->
    Audit_event(
      id,
      company_id,
      ts,
      profile,
      entity_type,
      entity_id,
      operation_,
      prev_state_hash,
      new_state_hash,
      metadata_json,
      prev_audit_hash,
      audit_hash,
      sequence
    )
  }

  /**
   * Counts rows under the same conditions as selectAuditEventsFiltered, but without LIMIT and
   * OFFSET. Called with the same filters, it gives the total that the pages of that read divide
   * up.
   */
  public fun countAuditEventsFiltered(
    companyId: String,
    entityType: String?,
    operation: String?,
    fromTs: Instant?,
    toTs: Instant?,
    search: String?,
  ): Query<Long> = CountAuditEventsFilteredQuery(companyId, entityType, operation, fromTs, toTs,
      search) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists each entity_type once, in ascending order. An empty table gives an empty list.
   */
  public fun selectAuditEntityTypes(): Query<String> = Query(226925184, arrayOf("audit_event"),
      driver, "audit.sq", "selectAuditEntityTypes",
      "SELECT DISTINCT entity_type FROM audit_event ORDER BY entity_type") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Lists each operation value once, in ascending order.
   */
  public fun selectAuditOperations(): Query<String> = Query(940313218, arrayOf("audit_event"),
      driver, "audit.sq", "selectAuditOperations",
      "SELECT DISTINCT operation FROM audit_event ORDER BY operation") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Writes one row from 13 caller-supplied values. Nothing is computed here, including sequence
   * and the hash columns, so the caller decides both ordering and prev_audit_hash. It returns the
   * driver's QueryResult for the statement.
   */
  public fun insertAuditEvent(
    id: String,
    company_id: String,
    ts: Instant,
    profile: String,
    entity_type: String,
    entity_id: String,
    operation: String,
    prev_state_hash: String?,
    new_state_hash: String?,
    metadata_json: String?,
    prev_audit_hash: String?,
    audit_hash: String,
    sequence: Long,
  ): QueryResult<Long> {
    // The number is this statement's identifier with the driver. The 13 is the count of parameters
    // bound below.
    val result = driver.execute(-1636057151,
        """
        |INSERT INTO audit_event (id, company_id, ts, profile, entity_type, entity_id, operation, prev_state_hash, new_state_hash, metadata_json, prev_audit_hash, audit_hash, sequence)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Bind indexes start at zero and follow the order of the column list.
          bindString(0, id)
          bindString(1, company_id)
          // ts is stored as the adapter's text encoding, the same form that the filtered reads
          // compare against.
          bindString(2, audit_eventAdapter.tsAdapter.encode(ts))
          bindString(3, profile)
          bindString(4, entity_type)
          bindString(5, entity_id)
          bindString(6, operation)
          // The nullable columns go through bindString, which accepts null and stores SQL NULL.
          bindString(7, prev_state_hash)
          bindString(8, new_state_hash)
          bindString(9, metadata_json)
          bindString(10, prev_audit_hash)
          bindString(11, audit_hash)
          bindLong(12, sequence)
        }
    // Emitting audit_event makes every query that listens on that table run again, including the
    // inner parameterised queries. Listeners on audit_chain_head are not told about this write.
    notifyQueries(-1636057151) { emit ->
      emit("audit_event")
    }
    return result
  }

  /**
   * Always writes the row with id 1. The first call inserts it; later calls hit the id conflict
   * and overwrite all three values with the new ones. Example: upsert(5, 5, h) followed by
   * upsert(6, 6, h2) leaves the row holding 6, 6, h2.
   */
  public fun upsertAuditChainHead(
    event_count: Long,
    last_sequence: Long,
    last_hash: String?,
  ): QueryResult<Long> {
    val result = driver.execute(987890142,
        """
        |INSERT INTO audit_chain_head (id, event_count, last_sequence, last_hash) VALUES (1, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET event_count = excluded.event_count, last_sequence = excluded.last_sequence, last_hash = excluded.last_hash
        """.trimMargin(), 3) {
          bindLong(0, event_count)
          bindLong(1, last_sequence)
          // last_hash may be null, and it is then stored as NULL.
          bindString(2, last_hash)
        }
    // Only listeners on audit_chain_head are told, which covers selectAuditChainHead.
    notifyQueries(987890142) { emit ->
      emit("audit_chain_head")
    }
    return result
  }

  /**
   * Keeps its arguments as fields so that execute binds them again on every run. Because it
   * listens on audit_event, a new insert makes it run again with the same sequence and value.
   */
  private inner class SelectAuditEventsAfterSequenceQuery<out T : Any>(
    public val sequence: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are registered by table name. Removal must pass the same listener instance that
     * was added.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * Binds sequence to the > test and value to LIMIT, in that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-914998450,
        """SELECT audit_event.id, audit_event.company_id, audit_event.ts, audit_event.profile, audit_event.entity_type, audit_event.entity_id, audit_event.operation, audit_event.prev_state_hash, audit_event.new_state_hash, audit_event.metadata_json, audit_event.prev_audit_hash, audit_event.audit_hash, audit_event.sequence FROM audit_event WHERE sequence > ? ORDER BY sequence ASC LIMIT ?""",
        mapper, 2) {
      bindLong(0, sequence)
      bindLong(1, value)
    }

    override fun toString(): String = "audit.sq:selectAuditEventsAfterSequence"
  }

  /**
   * Keeps entity_type and entity_id so that each run binds the same pair.
   */
  private inner class SelectAuditEventsByEntityQuery<out T : Any>(
    public val entity_type: String,
    public val entity_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-607317271,
        """SELECT audit_event.id, audit_event.company_id, audit_event.ts, audit_event.profile, audit_event.entity_type, audit_event.entity_id, audit_event.operation, audit_event.prev_state_hash, audit_event.new_state_hash, audit_event.metadata_json, audit_event.prev_audit_hash, audit_event.audit_hash, audit_event.sequence FROM audit_event WHERE entity_type = ? AND entity_id = ? ORDER BY sequence ASC""",
        mapper, 2) {
      bindString(0, entity_type)
      bindString(1, entity_id)
    }

    override fun toString(): String = "audit.sq:selectAuditEventsByEntity"
  }

  /**
   * Keeps the company and the paging window, which are bound on each run.
   */
  private inner class SelectAuditEventsPagedQuery<out T : Any>(
    public val company_id: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * The placeholders take company_id, limit and offset, in that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-55245242,
        """SELECT audit_event.id, audit_event.company_id, audit_event.ts, audit_event.profile, audit_event.entity_type, audit_event.entity_id, audit_event.operation, audit_event.prev_state_hash, audit_event.new_state_hash, audit_event.metadata_json, audit_event.prev_audit_hash, audit_event.audit_hash, audit_event.sequence FROM audit_event WHERE company_id = ? ORDER BY sequence DESC LIMIT ? OFFSET ?""",
        mapper, 3) {
      bindString(0, company_id)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "audit.sq:selectAuditEventsPaged"
  }

  /**
   * Keeps company_id for the per-company count, which runs again whenever audit_event changes.
   */
  private inner class CountAuditEventsQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(20421870, """SELECT COUNT(*) FROM audit_event WHERE company_id = ?""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "audit.sq:countAuditEvents"
  }

  /**
   * Unlike the other inner queries, its SQL text depends on which filters are null, so execute
   * builds the text on each run.
   */
  private inner class SelectAuditEventsFilteredQuery<out T : Any>(
    public val companyId: String,
    public val entityType: String?,
    public val operation: String?,
    public val fromTs: Instant?,
    public val toTs: Instant?,
    public val search: String?,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * A null identifier is passed because the text switches between IS and = depending on the
     * arguments, so no single fixed key matches it. Each nullable filter appears twice: first in ?
     * IS NULL, which makes its condition true when the filter is absent, and then in the
     * comparison itself.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
    |SELECT audit_event.id, audit_event.company_id, audit_event.ts, audit_event.profile, audit_event.entity_type, audit_event.entity_id, audit_event.operation, audit_event.prev_state_hash, audit_event.new_state_hash, audit_event.metadata_json, audit_event.prev_audit_hash, audit_event.audit_hash, audit_event.sequence FROM audit_event
    |WHERE company_id = ?
    |  AND (? IS NULL OR entity_type ${ if (entityType == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR operation ${ if (operation == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR ts >= ?)
    |  AND (? IS NULL OR ts < ?)
    |  AND (? IS NULL OR entity_id LIKE ? OR profile LIKE ? OR IFNULL(metadata_json, '') LIKE ? OR operation LIKE ?)
    |ORDER BY sequence DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 16) {
      // The time bounds are encoded the same way as the stored ts. The >= and < tests therefore
      // compare text, and they follow time order only as far as that encoding sorts by time.
      val fromTsText = fromTs?.let(audit_eventAdapter.tsAdapter::encode)
      val toTsText = toTs?.let(audit_eventAdapter.tsAdapter::encode)
      // Sixteen bindings: companyId, then two each for entityType, operation, fromTsText and
      // toTsText, then five copies of search, then limit and offset.
      bindString(0, companyId)
      bindString(1, entityType)
      bindString(2, entityType)
      bindString(3, operation)
      bindString(4, operation)
      bindString(5, fromTsText)
      bindString(6, fromTsText)
      bindString(7, toTsText)
      bindString(8, toTsText)
      // search fills the IS NULL test and the four LIKE tests. IFNULL turns a NULL metadata_json
      // into '', so that column yields false rather than NULL inside the OR.
      bindString(9, search)
      bindString(10, search)
      bindString(11, search)
      bindString(12, search)
      bindString(13, search)
      bindLong(14, limit)
      bindLong(15, offset)
    }

    override fun toString(): String = "audit.sq:selectAuditEventsFiltered"
  }

  /**
   * Count form of the filtered query. Its filter fields match SelectAuditEventsFilteredQuery, but
   * it has no limit or offset.
   */
  private inner class CountAuditEventsFilteredQuery<out T : Any>(
    public val companyId: String,
    public val entityType: String?,
    public val operation: String?,
    public val fromTs: Instant?,
    public val toTs: Instant?,
    public val search: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("audit_event", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("audit_event", listener = listener)
    }

    /**
     * Uses the same WHERE text and binding order as the filtered select, ending at index 13
     * because there is no LIMIT or OFFSET. A change to one filter has to be made in both queries,
     * or counts and pages stop agreeing.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
    |SELECT COUNT(*) FROM audit_event
    |WHERE company_id = ?
    |  AND (? IS NULL OR entity_type ${ if (entityType == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR operation ${ if (operation == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR ts >= ?)
    |  AND (? IS NULL OR ts < ?)
    |  AND (? IS NULL OR entity_id LIKE ? OR profile LIKE ? OR IFNULL(metadata_json, '') LIKE ? OR operation LIKE ?)
    """.trimMargin(), mapper, 14) {
      val fromTsText = fromTs?.let(audit_eventAdapter.tsAdapter::encode)
      val toTsText = toTs?.let(audit_eventAdapter.tsAdapter::encode)
      bindString(0, companyId)
      bindString(1, entityType)
      bindString(2, entityType)
      bindString(3, operation)
      bindString(4, operation)
      bindString(5, fromTsText)
      bindString(6, fromTsText)
      bindString(7, toTsText)
      bindString(8, toTsText)
      // As in the select, search is bound five times, once for the IS NULL test and once for each
      // LIKE column.
      bindString(9, search)
      bindString(10, search)
      bindString(11, search)
      bindString(12, search)
      bindString(13, search)
    }

    override fun toString(): String = "audit.sq:countAuditEventsFiltered"
  }
}
