/*
 * Formats kotlin.time Instants as local German timestamps and byte counts as sizes with a decimal
 * comma. Each Instant is turned into a LocalDateTime through its epoch milliseconds in the given
 * zone, which defaults to the system zone. It is then printed with one of two fixed patterns, and
 * the relative form picks a label by comparing calendar dates with a supplied now.
 */
@file:JvmName("UiFormatKt")

package de.jalletix.app.util

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

private val dateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
private val timeOnly = DateTimeFormatter.ofPattern("HH:mm")

// Bridging zu java.time via toEpochMilliseconds.
@OptIn(ExperimentalTime::class)
private fun Instant.local(
    zone: ZoneId = ZoneId.systemDefault(),
): LocalDateTime = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(toEpochMilliseconds()), zone)

/** Absoluter deutscher Zeitstempel: "23.04.2026 14:32". */
@OptIn(ExperimentalTime::class)
fun Instant.germanDateTime(
    zone: ZoneId = ZoneId.systemDefault(),
): String = local(zone).format(dateTime)

/** "Heute, 14:32" / "Gestern, 09:10" / sonst "dd.MM.yyyy HH:mm". */
@OptIn(ExperimentalTime::class)
fun Instant.germanRelative(
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val t = local(zone)
    val today = now.local(zone).toLocalDate()
    // Only dates are compared, so 23:59 yesterday still reads "Gestern" at 00:01 today. Any date
    // after today, or two or more days back, gets the full pattern.
    return when (t.toLocalDate()) {
        today -> "Heute, ${t.format(timeOnly)}"
        today.minusDays(1) -> "Gestern, ${t.format(timeOnly)}"
        else -> t.format(dateTime)
    }
}

/** "1,2 MB" / "340 KB" / "2,00 GB" / "12 B" — deutsches Dezimalkomma. */
fun Long.humanSize(): String =
    when {
        this < 1024 -> "$this B"
        // %.0f rounds half up, so 1536 bytes gives 1.5 and prints "2 KB".
        this < 1024L * 1024 -> "%.0f KB".format(this / 1024.0)
        // format uses the default locale, which may already produce a comma. replace only swaps a
        // period.
        this < 1024L * 1024 * 1024 -> "%.1f MB".format(this / (1024.0 * 1024)).replace('.', ',')
        else -> "%.2f GB".format(this / (1024.0 * 1024 * 1024)).replace('.', ',')
    }
