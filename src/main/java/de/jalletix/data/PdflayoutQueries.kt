/*
 * Stores and reads one JSON layout string per company in the company_pdf_layout table through
 * SQLDelight. The select returns a live query whose listeners are registered on that table name.
 * Both writes notify the same table after they run, so anyone observing the select re-runs it
 * after an upsert or delete.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PdflayoutQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectCompanyPdfLayout(company_id: String): Query<String> =
      SelectCompanyPdfLayoutQuery(company_id) { cursor ->
    cursor.getString(0)!!
  }

  public fun upsertCompanyPdfLayout(company_id: String, layout_json: String): QueryResult<Long> {
    // ON CONFLICT(company_id) needs a unique or primary key on company_id; with it, a second call
    // for a company replaces its JSON instead of adding a row.
    val result = driver.execute(-594790536, """
        |INSERT INTO company_pdf_layout (company_id, layout_json) VALUES (?, ?)
        |ON CONFLICT(company_id) DO UPDATE SET layout_json = excluded.layout_json
        """.trimMargin(), 2) {
          bindString(0, company_id)
          bindString(1, layout_json)
        }
    // Without this, listeners on company_pdf_layout would keep showing the old layout.
    notifyQueries(-594790536) { emit ->
      emit("company_pdf_layout")
    }
    return result
  }

  public fun deleteCompanyPdfLayout(company_id: String): QueryResult<Long> {
    // A company with no stored layout deletes zero rows and still notifies listeners.
    val result = driver.execute(-589616140, """DELETE FROM company_pdf_layout WHERE company_id = ?""", 1) {
          bindString(0, company_id)
        }
    notifyQueries(-589616140) { emit ->
      emit("company_pdf_layout")
    }
    return result
  }

  private inner class SelectCompanyPdfLayoutQuery<out T : Any>(
    public val company_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("company_pdf_layout", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("company_pdf_layout", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1794447685, """SELECT layout_json FROM company_pdf_layout WHERE company_id = ?""", mapper, 1) {
          bindString(0, company_id)
        }

    override fun toString(): String = "pdflayout.sq:selectCompanyPdfLayout"
  }
}
