/*
 * Reads and writes the letterpaper settings row for one company through a SqlDriver: the page
 * files, the follow mode, a return-line flag, margins in millimetres and two footer flags. The
 * select builds a SelectCompanyLetterpaperQuery that binds company_id each time it runs and passes
 * the twelve columns, by position, to a caller lambda or into Company_letterpaper. The upsert
 * writes or overwrites that row and then notifies listeners under the "company_letterpaper" key,
 * which is the same key the query registers on, so observers re-run after each write. The SELECT
 * column order, the cursor indices and the bind order must stay aligned.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class LetterpaperQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index 0 to 11 in SELECT order. Every column except first_file and
   * follow_file is asserted with !!, so a NULL stored in any other column throws
   * NullPointerException while the row is mapped.
   */
  public fun <T : Any> selectCompanyLetterpaper(company_id: String, mapper: (
    company_id: String,
    first_file: String?,
    follow_file: String?,
    follow_mode: String,
    show_return_line: Boolean,
    first_top_mm: Double,
    follow_top_mm: Double,
    bottom_mm: Double,
    left_mm: Double,
    right_mm: Double,
    print_mandatory_footer: Boolean,
    mandatory_on_letterhead: Boolean,
  ) -> T): Query<T> = SelectCompanyLetterpaperQuery(company_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getDouble(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!
    )
  }

  /**
   * The lambda parameter is named company_id_ so it does not shadow the company_id argument.
   */
  public fun selectCompanyLetterpaper(company_id: String): Query<Company_letterpaper> =
      selectCompanyLetterpaper(company_id) { company_id_, first_file, follow_file, follow_mode, show_return_line, first_top_mm, follow_top_mm, bottom_mm, left_mm, right_mm, print_mandatory_footer, mandatory_on_letterhead ->
    Company_letterpaper(
      company_id_,
      first_file,
      follow_file,
      follow_mode,
      show_return_line,
      first_top_mm,
      follow_top_mm,
      bottom_mm,
      left_mm,
      right_mm,
      print_mandatory_footer,
      mandatory_on_letterhead
    )
  }

  public fun upsertCompanyLetterpaper(
    company_id: String,
    first_file: String?,
    follow_file: String?,
    follow_mode: String,
    show_return_line: Boolean,
    first_top_mm: Double,
    follow_top_mm: Double,
    bottom_mm: Double,
    left_mm: Double,
    right_mm: Double,
    print_mandatory_footer: Boolean,
    mandatory_on_letterhead: Boolean,
  ): QueryResult<Long> {
    // ON CONFLICT(company_id) needs a unique constraint on company_id, so each company has at most
    // one row. On a repeat call, excluded holds the new values, so all eleven non-key columns are
    // overwritten instead of a second row being added. The trailing 12 is the placeholder count,
    // and the same integer identifier is passed to notifyQueries below.
    val result = driver.execute(896999020, """
        |INSERT INTO company_letterpaper (
        |    company_id, first_file, follow_file, follow_mode, show_return_line,
        |    first_top_mm, follow_top_mm, bottom_mm, left_mm, right_mm, print_mandatory_footer, mandatory_on_letterhead
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(company_id) DO UPDATE SET
        |    first_file = excluded.first_file,
        |    follow_file = excluded.follow_file,
        |    follow_mode = excluded.follow_mode,
        |    show_return_line = excluded.show_return_line,
        |    first_top_mm = excluded.first_top_mm,
        |    follow_top_mm = excluded.follow_top_mm,
        |    bottom_mm = excluded.bottom_mm,
        |    left_mm = excluded.left_mm,
        |    right_mm = excluded.right_mm,
        |    print_mandatory_footer = excluded.print_mandatory_footer,
        |    mandatory_on_letterhead = excluded.mandatory_on_letterhead
        """.trimMargin(), 12) {
          // Indices start at 0 and are post-incremented, so each bind call must appear in the same
          // order as its column in the INSERT list.
          var parameterIndex = 0
          bindString(parameterIndex++, company_id)
          bindString(parameterIndex++, first_file)
          bindString(parameterIndex++, follow_file)
          bindString(parameterIndex++, follow_mode)
          bindBoolean(parameterIndex++, show_return_line)
          bindDouble(parameterIndex++, first_top_mm)
          bindDouble(parameterIndex++, follow_top_mm)
          bindDouble(parameterIndex++, bottom_mm)
          bindDouble(parameterIndex++, left_mm)
          bindDouble(parameterIndex++, right_mm)
          bindBoolean(parameterIndex++, print_mandatory_footer)
          bindBoolean(parameterIndex++, mandatory_on_letterhead)
        }
    // This runs after the write so that queries subscribed to "company_letterpaper" fetch the
    // updated row.
    notifyQueries(896999020) { emit ->
      emit("company_letterpaper")
    }
    return result
  }

  /**
   * The class is inner so it can reach the outer driver. company_id is kept as a field because
   * execute binds it again on every run.
   */
  private inner class SelectCompanyLetterpaperQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener key must match the table name emitted by upsertCompanyLetterpaper, or observers
     * are never refreshed.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("company_letterpaper", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("company_letterpaper", listener = listener)
    }

    /**
     * The trailing 1 is the parameter count. Because company_id is unique, the result holds zero
     * or one row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-852573959,
        """SELECT company_letterpaper.company_id, company_letterpaper.first_file, company_letterpaper.follow_file, company_letterpaper.follow_mode, company_letterpaper.show_return_line, company_letterpaper.first_top_mm, company_letterpaper.follow_top_mm, company_letterpaper.bottom_mm, company_letterpaper.left_mm, company_letterpaper.right_mm, company_letterpaper.print_mandatory_footer, company_letterpaper.mandatory_on_letterhead FROM company_letterpaper WHERE company_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, company_id)
    }

    override fun toString(): String = "letterpaper.sq:selectCompanyLetterpaper"
  }
}
