/*
 * Reads and writes the document, document_link and ocr_result tables, plus a paged document
 * listing that also reads the receipt table. Each read comes as a pair: a generic overload whose
 * cursor lambda reads columns by position and decodes stored strings through the adapters, and a
 * plain overload that passes a row-class constructor as the mapper. Each read returns a private
 * inner Query that keeps its bound arguments, runs its SQL through driver.executeQuery and
 * registers listeners on the tables it reads. The inserts write through driver.execute and then
 * call notifyQueries with the table name, so any listening query built here re-runs. The adapters
 * given to the constructor must decode exactly the strings they encode, because every timestamp
 * and date column passes through them in both directions.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * The driver goes to TransacterImpl, which exposes it as driver to every method and inner class
 * here. documentAdapter supplies the import_timestamp, document_date and created_at column
 * adapters for document rows. ocr_resultAdapter supplies only created_at for ocr_result rows.
 */
class DocumentsQueries(
  driver: SqlDriver,
  private val documentAdapter: Document.Adapter,
  private val ocr_resultAdapter: Ocr_result.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 12 follow the column order of the SELECT in SelectDocumentByIdQuery, so
   * the two lists must change together. Each !! throws if that column is NULL. Only document_date
   * (7) and format_tag (9) may be null, and document_date is decoded only when a string is
   * present.
   */
  public fun <T : Any> selectDocumentById(id: String, mapper: (
    id: String,
    company_id: String,
    sha256: String,
    original_filename: String,
    mime_type: String,
    size_bytes: Long,
    import_timestamp: Instant,
    document_date: LocalDate?,
    source: String,
    format_tag: String?,
    archive_status: String,
    storage_path: String,
    created_at: Instant,
  ) -> T): Query<T> = SelectDocumentByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      documentAdapter.import_timestampAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { documentAdapter.document_dateAdapter.decode(it) },
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      documentAdapter.created_atAdapter.decode(cursor.getString(12)!!)
    )
  }

  /**
   * The lambda parameter is named id_ because id already names the method argument. The returned
   * Query may yield zero rows, so callers choose between one-or-null and one-or-throw when they
   * execute it.
   */
  public fun selectDocumentById(id: String): Query<Document> = selectDocumentById(id) { id_,
      company_id, sha256, original_filename, mime_type, size_bytes, import_timestamp, document_date,
      source, format_tag, archive_status, storage_path, created_at ->
    Document(
      id_,
      company_id,
      sha256,
      original_filename,
      mime_type,
      size_bytes,
      import_timestamp,
      document_date,
      source,
      format_tag,
      archive_status,
      storage_path,
      created_at
    )
  }

  /**
   * The lookup is scoped to one company: a row with the same sha256 under another company_id is
   * not returned. The cursor mapping is the same 13-column mapping as selectDocumentById.
   */
  public fun <T : Any> selectDocumentBySha256(
    company_id: String,
    sha256: String,
    mapper: (
      id: String,
      company_id: String,
      sha256: String,
      original_filename: String,
      mime_type: String,
      size_bytes: Long,
      import_timestamp: Instant,
      document_date: LocalDate?,
      source: String,
      format_tag: String?,
      archive_status: String,
      storage_path: String,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectDocumentBySha256Query(company_id, sha256) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      documentAdapter.import_timestampAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { documentAdapter.document_dateAdapter.decode(it) },
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      documentAdapter.created_atAdapter.decode(cursor.getString(12)!!)
    )
  }

  /**
   * The lambda parameters carry trailing underscores where they would shadow the method arguments
   * company_id and sha256.
   */
  public fun selectDocumentBySha256(company_id: String, sha256: String): Query<Document> =
      selectDocumentBySha256(company_id, sha256) { id, company_id_, sha256_, original_filename,
      mime_type, size_bytes, import_timestamp, document_date, source, format_tag, archive_status,
      storage_path, created_at ->
    Document(
      id,
      company_id_,
      sha256_,
      original_filename,
      mime_type,
      size_bytes,
      import_timestamp,
      document_date,
      source,
      format_tag,
      archive_status,
      storage_path,
      created_at
    )
  }

  /**
   * Rows come newest import first. The sort compares the strings that the import_timestamp adapter
   * stores, so it matches time order only as far as that encoding sorts in text order.
   */
  public fun <T : Any> selectDocumentsByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    sha256: String,
    original_filename: String,
    mime_type: String,
    size_bytes: Long,
    import_timestamp: Instant,
    document_date: LocalDate?,
    source: String,
    format_tag: String?,
    archive_status: String,
    storage_path: String,
    created_at: Instant,
  ) -> T): Query<T> = SelectDocumentsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      documentAdapter.import_timestampAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { documentAdapter.document_dateAdapter.decode(it) },
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      documentAdapter.created_atAdapter.decode(cursor.getString(12)!!)
    )
  }

  /**
   * Returns every document of the company as Document rows, in the order described above.
   */
  public fun selectDocumentsByCompany(company_id: String): Query<Document> =
      selectDocumentsByCompany(company_id) { id, company_id_, sha256, original_filename, mime_type,
      size_bytes, import_timestamp, document_date, source, format_tag, archive_status,
      storage_path, created_at ->
    Document(
      id,
      company_id_,
      sha256,
      original_filename,
      mime_type,
      size_bytes,
      import_timestamp,
      document_date,
      source,
      format_tag,
      archive_status,
      storage_path,
      created_at
    )
  }

  /**
   * cnt is read with !! because COUNT(*) always returns a number. total_bytes is typed nullable,
   * but the SQL wraps SUM in COALESCE, so a company with no documents yields cnt 0 and total_bytes
   * 0 rather than NULL.
   */
  public fun <T : Any> selectDocumentCountAndSize(company_id: String, mapper: (cnt: Long,
      total_bytes: Long?) -> T): Query<T> = SelectDocumentCountAndSizeQuery(company_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)
    )
  }

  /**
   * Wraps the single aggregate row in SelectDocumentCountAndSize.
   */
  public fun selectDocumentCountAndSize(company_id: String): Query<SelectDocumentCountAndSize> =
      selectDocumentCountAndSize(company_id) { cnt, total_bytes ->
    SelectDocumentCountAndSize(
      cnt,
      total_bytes
    )
  }

  /**
   * Documents are found through document_link rows for the given entity_type and entity_id. The
   * SQL has no DISTINCT, so a document linked twice to the same entity is returned twice.
   */
  public fun <T : Any> selectDocumentsForEntity(
    entity_type: String,
    entity_id: String,
    mapper: (
      id: String,
      company_id: String,
      sha256: String,
      original_filename: String,
      mime_type: String,
      size_bytes: Long,
      import_timestamp: Instant,
      document_date: LocalDate?,
      source: String,
      format_tag: String?,
      archive_status: String,
      storage_path: String,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectDocumentsForEntityQuery(entity_type, entity_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      documentAdapter.import_timestampAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { documentAdapter.document_dateAdapter.decode(it) },
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      documentAdapter.created_atAdapter.decode(cursor.getString(12)!!)
    )
  }

  /**
   * Returns the linked documents as Document rows, using the same column mapping as the other
   * document reads.
   */
  public fun selectDocumentsForEntity(entity_type: String, entity_id: String): Query<Document> =
      selectDocumentsForEntity(entity_type, entity_id) { id, company_id, sha256, original_filename,
      mime_type, size_bytes, import_timestamp, document_date, source, format_tag, archive_status,
      storage_path, created_at ->
    Document(
      id,
      company_id,
      sha256,
      original_filename,
      mime_type,
      size_bytes,
      import_timestamp,
      document_date,
      source,
      format_tag,
      archive_status,
      storage_path,
      created_at
    )
  }

  /**
   * All four link columns are read with !!, so a NULL in any of them throws during mapping.
   */
  public fun <T : Any> selectLinksForDocument(document_id: String, mapper: (
    id: String,
    document_id: String,
    entity_type: String,
    entity_id: String,
  ) -> T): Query<T> = SelectLinksForDocumentQuery(document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * document_id_ avoids shadowing the method argument of the same name.
   */
  public fun selectLinksForDocument(document_id: String): Query<Document_link> =
      selectLinksForDocument(document_id) { id, document_id_, entity_type, entity_id ->
    Document_link(
      id,
      document_id_,
      entity_type,
      entity_id
    )
  }

  /**
   * Company scope comes from a join with document, so a link whose document_id matches no document
   * row is left out.
   */
  public fun <T : Any> selectLinksByCompany(company_id: String, mapper: (
    id: String,
    document_id: String,
    entity_type: String,
    entity_id: String,
  ) -> T): Query<T> = SelectLinksByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Returns the company's links as Document_link rows.
   */
  public fun selectLinksByCompany(company_id: String): Query<Document_link> =
      selectLinksByCompany(company_id) { id, document_id, entity_type, entity_id ->
    Document_link(
      id,
      document_id,
      entity_type,
      entity_id
    )
  }

  /**
   * field_value may be null. confidence is read as a double, and created_at is decoded with
   * ocr_resultAdapter, not with documentAdapter.
   */
  public fun <T : Any> selectOcrResultsByDocument(document_id: String, mapper: (
    id: String,
    document_id: String,
    field_name: String,
    field_value: String?,
    confidence: Double,
    created_at: Instant,
  ) -> T): Query<T> = SelectOcrResultsByDocumentQuery(document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getDouble(4)!!,
      ocr_resultAdapter.created_atAdapter.decode(cursor.getString(5)!!)
    )
  }

  /**
   * Returns one Ocr_result per stored field of the document.
   */
  public fun selectOcrResultsByDocument(document_id: String): Query<Ocr_result> =
      selectOcrResultsByDocument(document_id) { id, document_id_, field_name, field_value,
      confidence, created_at ->
    Ocr_result(
      id,
      document_id_,
      field_name,
      field_value,
      confidence,
      created_at
    )
  }

  // value is bound to LIMIT, value_ to OFFSET.
  public fun <T : Any> selectDocumentsPage(
    company_id: String,
    value: Long,
    value_: Long,
    mapper: (
      id: String,
      company_id: String,
      sha256: String,
      original_filename: String,
      mime_type: String,
      size_bytes: Long,
      import_timestamp: Instant,
      document_date: LocalDate?,
      source: String,
      format_tag: String?,
      archive_status: String,
      storage_path: String,
      created_at: Instant,
      link_type: String?,
      link_id: String?,
      receipt_label: String?,
    ) -> T,
  ): Query<T> = SelectDocumentsPageQuery(company_id, value, value_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      documentAdapter.import_timestampAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { documentAdapter.document_dateAdapter.decode(it) },
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      documentAdapter.created_atAdapter.decode(cursor.getString(12)!!),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * value_ is the page size and value__ the offset, forwarded in that order. For example, page
   * size 20 and offset 40 return rows 41 to 60 of the ordered listing.
   */
  public fun selectDocumentsPage(
    company_id: String,
    value_: Long,
    value__: Long,
  ): Query<SelectDocumentsPage> = selectDocumentsPage(company_id, value_, value__) { id, company_id_,
      sha256, original_filename, mime_type, size_bytes, import_timestamp, document_date, source,
      format_tag, archive_status, storage_path, created_at, link_type, link_id, receipt_label ->
    SelectDocumentsPage(
      id,
      company_id_,
      sha256,
      original_filename,
      mime_type,
      size_bytes,
      import_timestamp,
      document_date,
      source,
      format_tag,
      archive_status,
      storage_path,
      created_at,
      link_type,
      link_id,
      receipt_label
    )
  }

  /**
   * The 13 arguments are bound in the column order of the INSERT. The returned QueryResult is
   * whatever the driver reports for the statement.
   */
  public fun insertDocument(
    id: String,
    company_id: String,
    sha256: String,
    original_filename: String,
    mime_type: String,
    size_bytes: Long,
    import_timestamp: Instant,
    document_date: LocalDate?,
    source: String,
    format_tag: String?,
    archive_status: String,
    storage_path: String,
    created_at: Instant,
  ): QueryResult<Long> {
    // The count 13 passed after the SQL must equal the number of ? placeholders.
    val result = driver.execute(-508269702, """
        |INSERT INTO document (id, company_id, sha256, original_filename, mime_type, size_bytes, import_timestamp, document_date, source, format_tag, archive_status, storage_path, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // parameterIndex starts at 0 and advances after each bind, so the bind calls must follow
          // the column list. Adding or moving one shifts every later value into the wrong column.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, sha256)
          bindString(parameterIndex++, original_filename)
          bindString(parameterIndex++, mime_type)
          bindLong(parameterIndex++, size_bytes)
          // Encoded with the same adapter that decodes cursor index 6 in every document read.
          bindString(parameterIndex++, documentAdapter.import_timestampAdapter.encode(import_timestamp))
          // A null document_date is bound as NULL; otherwise it is encoded first.
          bindString(parameterIndex++, document_date?.let { documentAdapter.document_dateAdapter.encode(it) })
          bindString(parameterIndex++, source)
          bindString(parameterIndex++, format_tag)
          bindString(parameterIndex++, archive_status)
          bindString(parameterIndex++, storage_path)
          bindString(parameterIndex++, documentAdapter.created_atAdapter.encode(created_at))
        }
    // Runs only after execute returns, so a failed insert notifies nobody. The document_link and
    // ocr_result inserts follow the same order. Listeners on document include the by-id,
    // by-sha256, by-company, count, for-entity, links-by-company and page queries.
    notifyQueries(-508269702) { emit -> emit("document") }
    return result
  }

  /**
   * The row is bound as-is with no adapters, because all four values are plain strings.
   */
  public fun insertDocumentLink(
    id: String,
    document_id: String,
    entity_type: String,
    entity_id: String,
  ): QueryResult<Long> {
    // The count 4 must match the four placeholders.
    val result = driver.execute(-765312364,
        """INSERT INTO document_link (id, document_id, entity_type, entity_id) VALUES (?, ?, ?, ?)""",
        4) {
          // Bind order must match the column list, as in insertDocument.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, document_id)
          bindString(parameterIndex++, entity_type)
          bindString(parameterIndex++, entity_id)
        }
    // Queries listening on document_link are the for-entity, links-for-document, links-by-company
    // and page queries.
    notifyQueries(-765312364) { emit -> emit("document_link") }
    return result
  }

  /**
   * field_value may be null. created_at goes through ocr_resultAdapter so
   * selectOcrResultsByDocument can decode it.
   */
  public fun insertOcrResult(
    id: String,
    document_id: String,
    field_name: String,
    field_value: String?,
    confidence: Double,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-1298840484, """
        |INSERT INTO ocr_result (id, document_id, field_name, field_value, confidence, created_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Bind order must match the six columns listed in the INSERT.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, document_id)
          bindString(parameterIndex++, field_name)
          bindString(parameterIndex++, field_value)
          // confidence is the only value bound as a double; the cursor reads it back with
          // getDouble at index 4.
          bindDouble(parameterIndex++, confidence)
          bindString(parameterIndex++, ocr_resultAdapter.created_atAdapter.encode(created_at))
        }
    // Only SelectOcrResultsByDocumentQuery listens on ocr_result.
    notifyQueries(-1298840484) { emit -> emit("ocr_result") }
    return result
  }

  /**
   * The class is inner so it can reach the outer driver. It keeps id so that every re-execution
   * after a notification binds the same argument.
   */
  private inner class SelectDocumentByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on document only, because the SELECT reads no other table.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    /**
     * The trailing 1 is the parameter count. The mapper passed in is applied by the driver to the
     * cursor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1125913647, """
    |SELECT document.id, document.company_id, document.sha256, document.original_filename, document.mime_type, document.size_bytes, document.import_timestamp, document.document_date, document.source, document.format_tag, document.archive_status, document.storage_path, document.created_at FROM document WHERE id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    /**
     * Label of the form file:query, naming the query in output.
     */
    override fun toString(): String = "documents.sq:selectDocumentById"
  }

  /**
   * Holds both arguments so a re-run binds them again in the same order.
   */
  private inner class SelectDocumentBySha256Query<out T : Any>(
    public val company_id: String,
    public val sha256: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    /**
     * Bound in WHERE order: company_id first, then sha256.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2097278149, """
    |SELECT document.id, document.company_id, document.sha256, document.original_filename, document.mime_type, document.size_bytes, document.import_timestamp, document.document_date, document.source, document.format_tag, document.archive_status, document.storage_path, document.created_at FROM document WHERE company_id = ? AND sha256 = ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
      bindString(parameterIndex++, sha256)
    }

    override fun toString(): String = "documents.sq:selectDocumentBySha256"
  }

  /**
   * Holds company_id for re-runs triggered by document notifications.
   */
  private inner class SelectDocumentsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2071602320, """
    |SELECT document.id, document.company_id, document.sha256, document.original_filename, document.mime_type, document.size_bytes, document.import_timestamp, document.document_date, document.source, document.format_tag, document.archive_status, document.storage_path, document.created_at FROM document WHERE company_id = ? ORDER BY import_timestamp DESC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
    }

    override fun toString(): String = "documents.sq:selectDocumentsByCompany"
  }

  /**
   * Listens on document because both aggregates are computed from it.
   */
  private inner class SelectDocumentCountAndSizeQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    /**
     * Always one row, even when the company has no documents.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(943840710, """
    |SELECT COUNT(*) AS cnt, COALESCE(SUM(size_bytes), 0) AS total_bytes FROM document WHERE company_id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
    }

    override fun toString(): String = "documents.sq:selectDocumentCountAndSize"
  }

  /**
   * Listens on both tables because the result changes when either documents or links change.
   */
  private inner class SelectDocumentsForEntityQuery<out T : Any>(
    public val entity_type: String,
    public val entity_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_link", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_link", listener = listener)
    }

    /**
     * The join can repeat a document once per matching link row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(896873814, """
    |SELECT document.id, document.company_id, document.sha256, document.original_filename, document.mime_type, document.size_bytes, document.import_timestamp, document.document_date, document.source, document.format_tag, document.archive_status, document.storage_path, document.created_at FROM document
    |JOIN document_link ON document_link.document_id = document.id
    |WHERE document_link.entity_type = ? AND document_link.entity_id = ?
    """.trimMargin(), mapper, 2) {
      // entity_type binds to the first placeholder and entity_id to the second.
      var parameterIndex = 0
      bindString(parameterIndex++, entity_type)
      bindString(parameterIndex++, entity_id)
    }

    override fun toString(): String = "documents.sq:selectDocumentsForEntity"
  }

  /**
   * Reads document_link only, so it listens on that table alone.
   */
  private inner class SelectLinksForDocumentQuery<out T : Any>(
    public val document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_link", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_link", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1529234643,
            """SELECT document_link.id, document_link.document_id, document_link.entity_type, document_link.entity_id FROM document_link WHERE document_id = ?""",
            mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_id)
    }

    override fun toString(): String = "documents.sq:selectLinksForDocument"
  }

  /**
   * Listens on document too, because the company filter depends on document rows.
   */
  private inner class SelectLinksByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_link", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_link", "document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-14495601, """
    |SELECT document_link.id, document_link.document_id, document_link.entity_type, document_link.entity_id FROM document_link
    |JOIN document ON document.id = document_link.document_id
    |WHERE document.company_id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
    }

    override fun toString(): String = "documents.sq:selectLinksByCompany"
  }

  /**
   * Reacts only to ocr_result changes.
   */
  private inner class SelectOcrResultsByDocumentQuery<out T : Any>(
    public val document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ocr_result", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ocr_result", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(305430604, """
    |SELECT ocr_result.id, ocr_result.document_id, ocr_result.field_name, ocr_result.field_value, ocr_result.confidence, ocr_result.created_at FROM ocr_result WHERE document_id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_id)
    }

    override fun toString(): String = "documents.sq:selectOcrResultsByDocument"
  }

  /**
   * value is the LIMIT and value_ the OFFSET, bound in that order after company_id.
   */
  private inner class SelectDocumentsPageQuery<out T : Any>(
    public val company_id: String,
    public val value: Long,
    public val value_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * receipt is included because receipt_label reads it. Inserts here never notify receipt, so
     * this query refreshes for receipt changes only when receipt writes call notifyQueries.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_link", "receipt", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_link", "receipt", listener = listener)
    }

    /**
     * link_type and link_id each run their own sub-select with the same ORDER BY rowid LIMIT 1, so
     * both come from the first link row. NULLIF also turns an empty string into NULL.
     * receipt_label takes a receipt whose merchant_guess is non-empty and prefixes it with fixed
     * text. That sub-select has no ORDER BY, so which of several such receipts is used is not
     * fixed. Adding d.id after import_timestamp gives rows with equal timestamps a fixed order, so
     * LIMIT and OFFSET split pages consistently when no rows change in between.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(587639045, """
    |SELECT d.id, d.company_id, d.sha256, d.original_filename, d.mime_type, d.size_bytes, d.import_timestamp, d.document_date, d.source, d.format_tag, d.archive_status, d.storage_path, d.created_at,
    |       -- NULLIF makes SQLDelight type these nullable: a document without any link has no link_type/link_id
    |       -- (the plain sub-select was generated as non-null and crashed the archive with an NPE).
    |       NULLIF((SELECT l.entity_type FROM document_link l WHERE l.document_id = d.id ORDER BY l.rowid LIMIT 1), '') AS link_type,
    |       NULLIF((SELECT l.entity_id FROM document_link l WHERE l.document_id = d.id ORDER BY l.rowid LIMIT 1), '') AS link_id,
    |       (SELECT 'Beleg · ' || r.merchant_guess FROM receipt r WHERE r.document_id = d.id AND r.merchant_guess IS NOT NULL AND r.merchant_guess <> '' LIMIT 1) AS receipt_label
    |FROM document d
    |WHERE d.company_id = ?
    |ORDER BY d.import_timestamp DESC, d.id
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3) {
      // Binding order company_id, limit, offset must match the three placeholders.
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
      bindLong(parameterIndex++, value)
      bindLong(parameterIndex++, value_)
    }

    override fun toString(): String = "documents.sq:selectDocumentsPage"
  }
}
