/*
 * Runs the catalog's SQL against a SqlDriver and turns result rows into typed values. Each read
 * method builds a private Query subclass that holds its arguments and SQL. A mapper lambda reads
 * cursor columns by position and passes text columns through the two adapters to get UnitPrice,
 * Instant and VatRate. Reads come in pairs: a generic method that takes any mapper, and a plain
 * one that builds the row class. Each Query listens on the table it reads, and each write method
 * notifies that table after its statement runs, so live queries on unit or catalog_item re-run
 * after the writes here.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import kotlin.time.Instant

/**
 * Some columns are stored as text and need conversion. catalog_itemAdapter converts net_price,
 * created_at and updated_at in both directions, and tax_codeAdapter decodes tax_code.rate.
 * Whatever encode writes must decode back to the same value, or rows written here cannot be read
 * here.
 */
public class CatalogQueries(
  driver: SqlDriver,
  private val catalog_itemAdapter: Catalog_item.Adapter,
  private val tax_codeAdapter: Tax_code.Adapter,
) : TransacterImpl(driver) {
  /**
   * Positions 0 to 5 follow the column order of the SELECT in SelectUnitByIdQuery, so changing
   * that column list means changing these indices too. Every column is read with !!, so a NULL in
   * any of them throws instead of reaching the mapper. Nothing runs until the returned Query is
   * executed; an unknown id then yields no row.
   */
  public fun <T : Any> selectUnitById(id: String, mapper: (
    id: String,
    company_id: String,
    code: String,
    name: String,
    is_custom: Boolean,
    archived: Boolean,
  ) -> T): Query<T> = SelectUnitByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getBoolean(5)!!
    )
  }

  /**
   * Unit here is the six-field row class of this package, which takes precedence over Kotlin's own
   * Unit in this file. The lambda parameter is named id_ so it does not shadow the id argument.
   */
  public fun selectUnitById(id: String): Query<Unit> = selectUnitById(id) { id_, company_id,
      code, name, is_custom, archived ->
    Unit(
      id_,
      company_id,
      code,
      name,
      is_custom,
      archived
    )
  }

  /**
   * Same column positions and non-null reads as selectUnitById. The SQL keeps only units that are
   * not archived and sorts them by name.
   */
  public fun <T : Any> selectUnitsByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    code: String,
    name: String,
    is_custom: Boolean,
    archived: Boolean,
  ) -> T): Query<T> = SelectUnitsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getBoolean(5)!!
    )
  }

  /**
   * An unknown company gives an empty result, not an error.
   */
  public fun selectUnitsByCompany(company_id: String): Query<Unit> =
      selectUnitsByCompany(company_id) { id, company_id_, code, name, is_custom, archived ->
    Unit(
      id,
      company_id_,
      code,
      name,
      is_custom,
      archived
    )
  }

  /**
   * Unlike selectUnitsByCompany, this lookup does not filter on archived, so a code held by an
   * archived unit still yields a row.
   */
  public fun <T : Any> selectUnitByCode(
    company_id: String,
    code: String,
    mapper: (
      id: String,
      company_id: String,
      code: String,
      name: String,
      is_custom: Boolean,
      archived: Boolean,
    ) -> T,
  ): Query<T> = SelectUnitByCodeQuery(company_id, code) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getBoolean(5)!!
    )
  }

  public fun selectUnitByCode(company_id: String, code: String): Query<Unit> =
      selectUnitByCode(company_id, code) { id, company_id_, code_, name, is_custom, archived ->
    Unit(
      id,
      company_id_,
      code_,
      name,
      is_custom,
      archived
    )
  }

  /**
   * Counts catalog rows that refer to the unit, across all companies, because the SQL filters only
   * on unit_id. Passing null counts items that have no unit, because the query text switches to IS
   * in that case. The !! read holds because COUNT(*) returns one non-null row.
   */
  public fun countCatalogItemsUsingUnit(unit_id: String?): Query<Long> =
      CountCatalogItemsUsingUnitQuery(unit_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Columns 0 to 14 follow the SELECT list in SelectCatalogItemByIdQuery. The six columns read
   * with !! are required, while sku, description, unit_id, the three reference ids and notes may
   * be NULL and are passed on as null. Positions 7, 13 and 14 are text that the adapter turns into
   * UnitPrice and Instant, so a malformed stored value fails inside decode while the row is
   * mapped.
   */
  public fun <T : Any> selectCatalogItemById(id: String, mapper: (
    id: String,
    company_id: String,
    sku: String?,
    name: String,
    description: String?,
    item_type: String,
    unit_id: String?,
    net_price: UnitPrice,
    vat_code_id: String?,
    revenue_account_id: String?,
    cost_account_id: String?,
    active: Boolean,
    notes: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectCatalogItemByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      catalog_itemAdapter.net_priceAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)!!,
      cursor.getString(12),
      catalog_itemAdapter.created_atAdapter.decode(cursor.getString(13)!!),
      catalog_itemAdapter.updated_atAdapter.decode(cursor.getString(14)!!)
    )
  }

  /**
   * Builds Catalog_item from the fifteen values in the mapper's parameter order. Any reordering of
   * the Catalog_item constructor must be matched here and in the three other plain catalog item
   * overloads.
   */
  public fun selectCatalogItemById(id: String): Query<Catalog_item> = selectCatalogItemById(id) {
      id_, company_id, sku, name, description, item_type, unit_id, net_price, vat_code_id,
      revenue_account_id, cost_account_id, active, notes, created_at, updated_at ->
    Catalog_item(
      id_,
      company_id,
      sku,
      name,
      description,
      item_type,
      unit_id,
      net_price,
      vat_code_id,
      revenue_account_id,
      cost_account_id,
      active,
      notes,
      created_at,
      updated_at
    )
  }

  /**
   * Same mapping as selectCatalogItemById. The SQL returns only the company's active items, sorted
   * by name, so inactive items are reachable only by id, by SKU or through selectCatalogItemsPage.
   */
  public fun <T : Any> selectCatalogItemsByCompany(company_id: String, mapper: (
    id: String,
    company_id: String,
    sku: String?,
    name: String,
    description: String?,
    item_type: String,
    unit_id: String?,
    net_price: UnitPrice,
    vat_code_id: String?,
    revenue_account_id: String?,
    cost_account_id: String?,
    active: Boolean,
    notes: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectCatalogItemsByCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      catalog_itemAdapter.net_priceAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)!!,
      cursor.getString(12),
      catalog_itemAdapter.created_atAdapter.decode(cursor.getString(13)!!),
      catalog_itemAdapter.updated_atAdapter.decode(cursor.getString(14)!!)
    )
  }

  public fun selectCatalogItemsByCompany(company_id: String): Query<Catalog_item> =
      selectCatalogItemsByCompany(company_id) {
          id, company_id_, sku, name, description, item_type, unit_id, net_price, vat_code_id,
      revenue_account_id, cost_account_id, active, notes, created_at, updated_at ->
    Catalog_item(
      id,
      company_id_,
      sku,
      name,
      description,
      item_type,
      unit_id,
      net_price,
      vat_code_id,
      revenue_account_id,
      cost_account_id,
      active,
      notes,
      created_at,
      updated_at
    )
  }

  /**
   * Reads one page of a filtered list with the same mapping as selectCatalogItemById. A null
   * active keeps both active and inactive items, and a null queryText turns off the text match.
   * Otherwise queryText must appear somewhere in name or sku. Rows are sorted by name, and limit
   * and offset pick the window: limit 20 and offset 40 return rows 41 to 60, or fewer near the
   * end.
   */
  public fun <T : Any> selectCatalogItemsPage(
    companyId: String,
    active: Boolean?,
    queryText: String?,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      company_id: String,
      sku: String?,
      name: String,
      description: String?,
      item_type: String,
      unit_id: String?,
      net_price: UnitPrice,
      vat_code_id: String?,
      revenue_account_id: String?,
      cost_account_id: String?,
      active: Boolean,
      notes: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectCatalogItemsPageQuery(companyId, active, queryText, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      catalog_itemAdapter.net_priceAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)!!,
      cursor.getString(12),
      catalog_itemAdapter.created_atAdapter.decode(cursor.getString(13)!!),
      catalog_itemAdapter.updated_atAdapter.decode(cursor.getString(14)!!)
    )
  }

  public fun selectCatalogItemsPage(
    companyId: String,
    active: Boolean?,
    queryText: String?,
    limit: Long,
    offset: Long,
  ): Query<Catalog_item> = selectCatalogItemsPage(companyId, active, queryText, limit, offset) {
      // active_ carries the row's own flag, while the outer active is the filter and may be null.
      id, company_id, sku, name, description, item_type, unit_id, net_price, vat_code_id,
      revenue_account_id, cost_account_id, active_, notes, created_at, updated_at ->
    Catalog_item(
      id,
      company_id,
      sku,
      name,
      description,
      item_type,
      unit_id,
      net_price,
      vat_code_id,
      revenue_account_id,
      cost_account_id,
      active_,
      notes,
      created_at,
      updated_at
    )
  }

  /**
   * Counts the rows the same filter matches, without limit and offset, which gives the total that
   * selectCatalogItemsPage pages through. For example, 45 matches with a page size of 20 make
   * three pages, the last holding 5 rows. The WHERE text here and in the page query must stay
   * identical for the two results to agree.
   */
  public fun countCatalogItems(
    companyId: String,
    active: Boolean?,
    queryText: String?,
  ): Query<Long> = CountCatalogItemsQuery(companyId, active, queryText) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A null sku matches the company's items that have no SKU, since the SQL switches to IS, so the
   * query can return several rows.
   */
  public fun <T : Any> selectCatalogItemBySku(
    company_id: String,
    sku: String?,
    mapper: (
      id: String,
      company_id: String,
      sku: String?,
      name: String,
      description: String?,
      item_type: String,
      unit_id: String?,
      net_price: UnitPrice,
      vat_code_id: String?,
      revenue_account_id: String?,
      cost_account_id: String?,
      active: Boolean,
      notes: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectCatalogItemBySkuQuery(company_id, sku) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      catalog_itemAdapter.net_priceAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)!!,
      cursor.getString(12),
      catalog_itemAdapter.created_atAdapter.decode(cursor.getString(13)!!),
      catalog_itemAdapter.updated_atAdapter.decode(cursor.getString(14)!!)
    )
  }

  public fun selectCatalogItemBySku(company_id: String, sku: String?): Query<Catalog_item> =
      selectCatalogItemBySku(company_id, sku) {
          id, company_id_, sku_, name, description, item_type, unit_id, net_price, vat_code_id,
      revenue_account_id, cost_account_id, active, notes, created_at, updated_at ->
    Catalog_item(
      id,
      company_id_,
      sku_,
      name,
      description,
      item_type,
      unit_id,
      net_price,
      vat_code_id,
      revenue_account_id,
      cost_account_id,
      active,
      notes,
      created_at,
      updated_at
    )
  }

  /**
   * Returns the company's codes of kind 'UST' whose valid_to is empty, ordered by code. The rate
   * column may be NULL, so it is decoded only when present, and the mapper gets null otherwise.
   */
  public fun <T : Any> selectTaxCodesForCompany(company_id: String, mapper: (
    id: String,
    code: String,
    name: String,
    rate: VatRate?,
  ) -> T): Query<T> = SelectTaxCodesForCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)?.let { tax_codeAdapter.rateAdapter.decode(it) }
    )
  }

  /**
   * SelectTaxCodesForCompany receives only the four selected columns.
   */
  public fun selectTaxCodesForCompany(company_id: String): Query<SelectTaxCodesForCompany> =
      selectTaxCodesForCompany(company_id) { id, code, name, rate ->
    SelectTaxCodesForCompany(
      id,
      code,
      name,
      rate
    )
  }

  /**
   * All three columns are read with !!, so a NULL number or name throws during mapping.
   */
  public fun <T : Any> selectAccountsForCompany(
    company_id: String,
    mapper: (
      id: String,
      number: String,
      name: String,
    ) -> T,
  ): Query<T> = SelectAccountsForCompanyQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun selectAccountsForCompany(company_id: String): Query<SelectAccountsForCompany> =
      selectAccountsForCompany(company_id) { id, number, name ->
    SelectAccountsForCompany(
      id,
      number,
      name
    )
  }

  /**
   * Counts sales lines that point at the item, across the whole table. A null id counts lines that
   * have no item, as in countCatalogItemsUsingUnit.
   */
  public fun countSalesLinesUsingItem(catalog_item_id: String?): Query<Long> =
      CountSalesLinesUsingItemQuery(catalog_item_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The new unit always starts unarchived, because the SQL writes the literal 0 for archived and
   * only five values are bound.
   */
  public fun insertUnit(
    id: String,
    company_id: String,
    code: String,
    name: String,
    is_custom: Boolean,
  ): QueryResult<Long> {
    // The integer identifier goes both to driver.execute, which can use it to reuse a prepared
    // statement, and to notifyQueries, and each statement here has its own. The final 5 is the
    // number of placeholders and must equal the number of bind calls below.
    val result = driver.execute(-1408961788,
        """INSERT INTO unit (id, company_id, code, name, is_custom, archived) VALUES (?, ?, ?, ?, ?, 0)""",
        5) {
          // Bind positions are zero-based and follow the order of the question marks in the SQL.
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, code)
          bindString(3, name)
          bindBoolean(4, is_custom)
        }
    // Tells every query listening on unit, such as selectUnitsByCompany, to re-run, and does so
    // after the write. Through TransacterImpl, notifications made inside an open transaction are
    // held until that transaction finishes.
    notifyQueries(-1408961788) { emit ->
      emit("unit")
    }
    // The result is the driver's answer for the statement, the number of affected rows.
    return result
  }

  /**
   * Changes only code and name. The id comes last because it binds to the last placeholder, in the
   * WHERE clause. An unknown id updates no row.
   */
  public fun updateUnit(
    code: String,
    name: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1623908628, """UPDATE unit SET code = ?, name = ? WHERE id = ?""", 3) {
          bindString(0, code)
          bindString(1, name)
          bindString(2, id)
        }
    notifyQueries(1623908628) { emit ->
      emit("unit")
    }
    return result
  }

  /**
   * Archives or restores a unit and touches nothing else. Archived units drop out of
   * selectUnitsByCompany but stay visible by id and by code. Catalog items that refer to the unit
   * keep that reference, which countCatalogItemsUsingUnit still counts.
   */
  public fun setUnitArchived(archived: Boolean, id: String): QueryResult<Long> {
    val result = driver.execute(-1877493695, """UPDATE unit SET archived = ? WHERE id = ?""", 2) {
          bindBoolean(0, archived)
          bindString(1, id)
        }
    notifyQueries(-1877493695) { emit ->
      emit("unit")
    }
    return result
  }

  /**
   * Writes all fifteen columns, including created_at and updated_at as supplied by the caller, so
   * no column is left to a table default. Null values for the nullable columns are bound as SQL
   * NULL.
   */
  public fun insertCatalogItem(
    id: String,
    company_id: String,
    sku: String?,
    name: String,
    description: String?,
    item_type: String,
    unit_id: String?,
    net_price: UnitPrice,
    vat_code_id: String?,
    revenue_account_id: String?,
    cost_account_id: String?,
    active: Boolean,
    notes: String?,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // trimMargin removes each line's leading spaces up to and including the | character. 15 is the
    // placeholder count.
    val result = driver.execute(-1034104500,
        """
    |INSERT INTO catalog_item (id, company_id, sku, name, description, item_type, unit_id, net_price, vat_code_id, revenue_account_id, cost_account_id, active, notes, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 15) {
          bindString(0, id)
          bindString(1, company_id)
          bindString(2, sku)
          bindString(3, name)
          bindString(4, description)
          bindString(5, item_type)
          bindString(6, unit_id)
          // net_price is stored as the adapter's text form of UnitPrice, the same form the selects
          // decode at column 7.
          bindString(7, catalog_itemAdapter.net_priceAdapter.encode(net_price))
          bindString(8, vat_code_id)
          bindString(9, revenue_account_id)
          bindString(10, cost_account_id)
          bindBoolean(11, active)
          bindString(12, notes)
          // Both timestamps go through the Instant adapters so they match what the selects decode
          // at positions 13 and 14.
          bindString(13, catalog_itemAdapter.created_atAdapter.encode(created_at))
          bindString(14, catalog_itemAdapter.updated_atAdapter.encode(updated_at))
        }
    notifyQueries(-1034104500) { emit ->
      emit("catalog_item")
    }
    return result
  }

  /**
   * Replaces every editable field of an item but leaves id, company_id, active and created_at
   * unchanged, since active has its own method, setCatalogItemActive. updated_at comes from the
   * caller, not from the database.
   */
  public fun updateCatalogItem(
    sku: String?,
    name: String,
    description: String?,
    item_type: String,
    unit_id: String?,
    net_price: UnitPrice,
    vat_code_id: String?,
    revenue_account_id: String?,
    cost_account_id: String?,
    notes: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // 12 covers the eleven SET placeholders plus the id in WHERE.
    val result = driver.execute(-339611332,
        """
    |UPDATE catalog_item SET sku = ?, name = ?, description = ?, item_type = ?, unit_id = ?, net_price = ?, vat_code_id = ?, revenue_account_id = ?, cost_account_id = ?, notes = ?, updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 12) {
          bindString(0, sku)
          bindString(1, name)
          bindString(2, description)
          bindString(3, item_type)
          bindString(4, unit_id)
          bindString(5, catalog_itemAdapter.net_priceAdapter.encode(net_price))
          bindString(6, vat_code_id)
          bindString(7, revenue_account_id)
          bindString(8, cost_account_id)
          bindString(9, notes)
          bindString(10, catalog_itemAdapter.updated_atAdapter.encode(updated_at))
          // id binds at position 11, the WHERE placeholder. Moving it would shift values into the
          // wrong columns.
          bindString(11, id)
        }
    notifyQueries(-339611332) { emit ->
      emit("catalog_item")
    }
    return result
  }

  /**
   * Sets the active flag and stamps updated_at in one statement. Deactivated items drop out of
   * selectCatalogItemsByCompany and out of pages filtered with active set to true.
   */
  public fun setCatalogItemActive(
    active: Boolean,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-348277993,
        """UPDATE catalog_item SET active = ?, updated_at = ? WHERE id = ?""", 3) {
          bindBoolean(0, active)
          bindString(1, catalog_itemAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(-348277993) { emit ->
      emit("catalog_item")
    }
    return result
  }

  /**
   * Each inner query class keeps its arguments and uses them only when execute runs, so re-running
   * the same Query after a notification repeats the same SQL with the same values. Being inner,
   * the class reaches the enclosing driver.
   */
  private inner class SelectUnitByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the same table name that the unit write methods emit, so listeners hear about
     * changes made through them.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("unit", listener = listener)
    }

    /**
     * The fixed identifier lets the driver cache this unchanging SQL, and 1 is the parameter
     * count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1418797113,
        """SELECT unit.id, unit.company_id, unit.code, unit.name, unit.is_custom, unit.archived FROM unit WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * The name shows which query a printed or logged Query object is.
     */
    override fun toString(): String = "catalog.sq:selectUnitById"
  }

  private inner class SelectUnitsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("unit", listener = listener)
    }

    /**
     * archived = 0 excludes archived units.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-973064198,
        """SELECT unit.id, unit.company_id, unit.code, unit.name, unit.is_custom, unit.archived FROM unit WHERE company_id = ? AND archived = 0 ORDER BY name""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "catalog.sq:selectUnitsByCompany"
  }

  private inner class SelectUnitByCodeQuery<out T : Any>(
    public val company_id: String,
    public val code: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1959227787,
        """SELECT unit.id, unit.company_id, unit.code, unit.name, unit.is_custom, unit.archived FROM unit WHERE company_id = ? AND code = ?""",
        mapper, 2) {
      bindString(0, company_id)
      bindString(1, code)
    }

    override fun toString(): String = "catalog.sq:selectUnitByCode"
  }

  private inner class CountCatalogItemsUsingUnitQuery<out T : Any>(
    public val unit_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("catalog_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("catalog_item", listener = listener)
    }

    /**
     * The SQL text changes with unit_id: "= NULL" matches no row in SQL, while "IS NULL" matches
     * rows without a unit. Because the text varies, the identifier is null, which makes the driver
     * prepare a fresh statement instead of reusing a cached one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT COUNT(*) FROM catalog_item WHERE unit_id ${ if (unit_id == null) "IS" else "=" } ?""",
        mapper, 1) {
      bindString(0, unit_id)
    }

    override fun toString(): String = "catalog.sq:countCatalogItemsUsingUnit"
  }

  private inner class SelectCatalogItemByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("catalog_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("catalog_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1182303589,
        """SELECT catalog_item.id, catalog_item.company_id, catalog_item.sku, catalog_item.name, catalog_item.description, catalog_item.item_type, catalog_item.unit_id, catalog_item.net_price, catalog_item.vat_code_id, catalog_item.revenue_account_id, catalog_item.cost_account_id, catalog_item.active, catalog_item.notes, catalog_item.created_at, catalog_item.updated_at FROM catalog_item WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "catalog.sq:selectCatalogItemById"
  }

  private inner class SelectCatalogItemsByCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("catalog_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("catalog_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1265483996,
        """SELECT catalog_item.id, catalog_item.company_id, catalog_item.sku, catalog_item.name, catalog_item.description, catalog_item.item_type, catalog_item.unit_id, catalog_item.net_price, catalog_item.vat_code_id, catalog_item.revenue_account_id, catalog_item.cost_account_id, catalog_item.active, catalog_item.notes, catalog_item.created_at, catalog_item.updated_at FROM catalog_item WHERE company_id = ? AND active = 1 ORDER BY name""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "catalog.sq:selectCatalogItemsByCompany"
  }

  private inner class SelectCatalogItemsPageQuery<out T : Any>(
    public val companyId: String,
    public val active: Boolean?,
    public val queryText: String?,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("catalog_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("catalog_item", listener = listener)
    }

    /**
     * With active null the text reads "active IS ?", and both placeholders get null, so "? IS
     * NULL" is true and every row passes. With active true, the first test is false, and "active =
     * ?" keeps only active rows. queryText fills three placeholders: one null test and two LIKE
     * patterns. The identifier is null because the text depends on active.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT catalog_item.id, catalog_item.company_id, catalog_item.sku, catalog_item.name, catalog_item.description, catalog_item.item_type, catalog_item.unit_id, catalog_item.net_price, catalog_item.vat_code_id, catalog_item.revenue_account_id, catalog_item.cost_account_id, catalog_item.active, catalog_item.notes, catalog_item.created_at, catalog_item.updated_at FROM catalog_item
    |WHERE company_id = ?
    |AND (? IS NULL OR active ${ if (active == null) "IS" else "=" } ?)
    |AND (? IS NULL OR name LIKE '%' || ? || '%' OR sku LIKE '%' || ? || '%')
    |ORDER BY name
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 8) {
      bindString(0, companyId)
      // Positions 1 and 2 both receive active, one for the null test and one for the comparison.
      // Dropping either would shift every later binding.
      bindBoolean(1, active)
      bindBoolean(2, active)
      // queryText goes into the LIKE pattern as given, so a % or _ inside it acts as a wildcard
      // rather than a literal character.
      bindString(3, queryText)
      bindString(4, queryText)
      bindString(5, queryText)
      // limit and offset bind last because LIMIT and OFFSET end the statement.
      bindLong(6, limit)
      bindLong(7, offset)
    }

    override fun toString(): String = "catalog.sq:selectCatalogItemsPage"
  }

  private inner class CountCatalogItemsQuery<out T : Any>(
    public val companyId: String,
    public val active: Boolean?,
    public val queryText: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("catalog_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("catalog_item", listener = listener)
    }

    /**
     * Same WHERE clause and bindings as the page query at positions 0 to 5. ORDER BY, LIMIT and
     * OFFSET are left out because they would not change a count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT COUNT(*) FROM catalog_item
    |WHERE company_id = ?
    |AND (? IS NULL OR active ${ if (active == null) "IS" else "=" } ?)
    |AND (? IS NULL OR name LIKE '%' || ? || '%' OR sku LIKE '%' || ? || '%')
    """.trimMargin(), mapper, 6) {
      bindString(0, companyId)
      bindBoolean(1, active)
      bindBoolean(2, active)
      bindString(3, queryText)
      bindString(4, queryText)
      bindString(5, queryText)
    }

    override fun toString(): String = "catalog.sq:countCatalogItems"
  }

  private inner class SelectCatalogItemBySkuQuery<out T : Any>(
    public val company_id: String,
    public val sku: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("catalog_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("catalog_item", listener = listener)
    }

    /**
     * As in countCatalogItemsUsingUnit, sku switches the text between IS and =, so a null sku
     * finds items without a SKU. The identifier is null because the text varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT catalog_item.id, catalog_item.company_id, catalog_item.sku, catalog_item.name, catalog_item.description, catalog_item.item_type, catalog_item.unit_id, catalog_item.net_price, catalog_item.vat_code_id, catalog_item.revenue_account_id, catalog_item.cost_account_id, catalog_item.active, catalog_item.notes, catalog_item.created_at, catalog_item.updated_at FROM catalog_item WHERE company_id = ? AND sku ${ if (sku == null) "IS" else "=" } ?""",
        mapper, 2) {
      bindString(0, company_id)
      bindString(1, sku)
    }

    override fun toString(): String = "catalog.sq:selectCatalogItemBySku"
  }

  private inner class SelectTaxCodesForCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tax_code", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("tax_code", listener = listener)
    }

    /**
     * kind and valid_to are fixed in the SQL, so codes that have a valid_to set are left out. The
     * listener is on tax_code, which no write method in this class notifies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(535283218,
        """SELECT id, code, name, rate FROM tax_code WHERE company_id = ? AND kind = 'UST' AND valid_to IS NULL ORDER BY code""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "catalog.sq:selectTaxCodesForCompany"
  }

  private inner class SelectAccountsForCompanyQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("account", listener = listener)
    }

    /**
     * Only accounts with active = 1 are returned, ordered by number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(719353085,
        """SELECT id, number, name FROM account WHERE company_id = ? AND active = 1 ORDER BY number""",
        mapper, 1) {
      bindString(0, company_id)
    }

    override fun toString(): String = "catalog.sq:selectAccountsForCompany"
  }

  private inner class CountSalesLinesUsingItemQuery<out T : Any>(
    public val catalog_item_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Live results change only on writes that notify sales_line, and no write method in this
      // class does.
      driver.addListener("sales_line", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sales_line", listener = listener)
    }

    /**
     * A null catalog_item_id switches the text to IS, so the count then covers lines without any
     * item, across every company.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT COUNT(*) FROM sales_line WHERE catalog_item_id ${ if (catalog_item_id == null) "IS" else "=" } ?""",
        mapper, 1) {
      bindString(0, catalog_item_id)
    }

    override fun toString(): String = "catalog.sq:countSalesLinesUsingItem"
  }
}
