/*
 * Holds one fiscal year row of a company; its nested Adapter decodes the String start and end date
 * columns into LocalDate values.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalDate

public data class Fiscal_year(
    public val id: String,
    public val company_id: String,
    public val year: Long,
    public val start_date: LocalDate,
    public val end_date: LocalDate,
    public val closed: Boolean,
) {
    public class Adapter(
        public val start_dateAdapter: ColumnAdapter<LocalDate, String>,
        public val end_dateAdapter: ColumnAdapter<LocalDate, String>,
    )
}
