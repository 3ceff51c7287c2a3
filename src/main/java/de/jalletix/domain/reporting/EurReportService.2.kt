package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/** Liefert den `YYYY-MM`-Monatsschlüssel eines Datums. */
fun monthKeyOf(date: LocalDate): String =
    "${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}"

/** Alle `YYYY-MM`-Schlüssel, die einen [DateRange] abdecken (monatsweise). */
fun monthKeysIn(range: DateRange): List<String> {
    val keys = mutableListOf<String>()
    // Starting on the 1st keeps plus(months = 1) from clamping a late day such as the 31st, and
    // the partial first month is still counted.
    var cursor = LocalDate(range.from.year, range.from.month, 1)
    // The month of range.to is included: 2024-01-15..2024-03-02 gives 2024-01, 2024-02, 2024-03.
    // The list is empty if range.to lies before the 1st of the start month.
    while (cursor <= range.to) {
        keys += monthKeyOf(cursor)
        cursor = cursor.plus(DatePeriod(months = 1))
    }
    return keys
}

/** Jahr eines `YYYY-MM`-Schlüssels. */
fun monthKeyYear(key: String): Int = key.substring(0, 4).toInt()

/** Monat eines `YYYY-MM`-Schlüssels. */
fun monthKeyMonth(key: String): Int = key.substring(5, 7).toInt()

/**
 * Gruppiert Zeilen nach [keyOf]/[labelOf] (Anzeige-Label pro Gruppe) und summiert. Zwischen-Splits
 * derselben Buchung (dieselbe [PlLine.entryId]-Zeile mehrfach) werden zu EINER Quell-Buchung
 * zusammengefasst, sodass „n Buchungen" der Anzahl **Belege** entspricht, nicht der Zerlegungen.
 */
inline fun groupRows(
    lines: List<PlLine>,
    keyOf: (PlLine) -> String,
    labelOf: (PlLine) -> String,
    centsOf: (PlLine) -> Long,
): List<ReportRow> =
    lines
        .groupBy(keyOf)
        .map { (key, group) ->
            // Je Buchung: erste Zeile als Repräsentant, Beträge der Zerlegungen summiert.
            val byEntry = group.groupBy { it.entryId }.map { (_, rows) -> rows.first().toRef(rows.sumOf { centsOf(it) }) }
            // cents sums every split line, while entryCount counts distinct entries only.
            ReportRow(
                key = key,
                label = labelOf(group.first()),
                cents = group.sumOf(centsOf),
                entryCount = byEntry.size,
                // Buchungen chronologisch (älteste zuerst) — Fundstellen-Liste fürs Aufklappen.
                entries = byEntry.sortedWith(compareBy(ReportEntryRef::bookingDate, ReportEntryRef::entryId)),
            )
        }.sortedWith(compareByDescending<ReportRow> { it.cents }.thenBy { it.label })
