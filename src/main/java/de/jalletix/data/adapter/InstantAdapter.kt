/*
 * Stores a kotlin.time.Instant as its ISO-8601 text from toString and reads it back with
 * Instant.parse, which expects that format.
 */
package de.jalletix.data.adapter

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

/** Adapter für UTC-Zeitstempel (kotlin.time.Instant, persistiert als ISO-8601-String). */
public object InstantAdapter : ColumnAdapter<Instant, String> {
    override fun decode(databaseValue: String): Instant = Instant.parse(databaseValue)

    override fun encode(value: Instant): String = value.toString()
}
