/*
 * Stores a kotlinx.datetime LocalDate as ISO-8601 text from toString; LocalDate.parse reads that
 * same format back.
 */
package de.jalletix.data.adapter

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalDate

/** Adapter für Kalenderdaten (ISO-8601-String). */
public object LocalDateAdapter : ColumnAdapter<LocalDate, String> {
    override fun decode(databaseValue: String): LocalDate = LocalDate.parse(databaseValue)

    override fun encode(value: LocalDate): String = value.toString()
}
