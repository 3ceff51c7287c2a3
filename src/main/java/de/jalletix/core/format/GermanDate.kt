package de.jalletix.core.format

import kotlinx.datetime.LocalDate

/**
 * Parsen und Formatieren deutscher Datumsangaben.
 *
 * Akzeptiert wird das Eingabemuster `TT.MM.JJJJ` inklusive Kurzformen. Der
 * Trenner `/` ist als Synonym zu `.` zugelassen; ein abschließender Punkt und
 * Leerraum um die Teile werden ignoriert.
 *
 * Zweistellige Jahreszahlen ergänzt das Programm automatisch:
 * Werte 0–69 werden 2000–2069, Werte 70–99 werden 1970–1999.
 */
object GermanDate {

    /** Zweistellige Jahre ≤ 69 gelten als 20xx, ≥ 70 als 19xx. */
    const val TWO_DIGIT_YEAR_PIVOT = 70
    const val MIN_YEAR = 1900
    const val MAX_YEAR = 2200

    /** Maske für Eingabefelder. */
    const val PATTERN_HINT = "TT.MM.JJJJ"

    /**
     * Parst ein vollständiges Datum `TT.MM.JJJJ` oder `TT.MM.JJ`.
     * Liefert `null` bei jedem Formatfehler.
     */
    fun parse(text: String): LocalDate? {
        val parts = split(text) ?: return null
        if (parts.size != 3) return null
        return build(parts[0], parts[1], parts[2])
    }

    /**
     * Parst `TT.MM` und setzt [defaultYear] als Jahr ein. Ein vollständiges
     * `TT.MM.JJ(JJ)` wird wie bei [parse] behandelt.
     */
    fun parseWithDefaultYear(text: String, defaultYear: Int): LocalDate? {
        val parts = split(text) ?: return null
        return when (parts.size) {
            // defaultYear goes through build as text, so values below 100 are expanded like typed
            // two-digit years, and values outside 1900–2200 give null.
            2 -> build(parts[0], parts[1], defaultYear.toString())
            3 -> build(parts[0], parts[1], parts[2])
            else -> null
        }
    }

    /** Leer oder parsbar. */
    fun isValidOrBlank(text: String): Boolean =
        text.isBlank() || parse(text) != null

    /**
     * Formatiert ein Datum für die Anzeige in `TT.MM.JJJJ`. Die Ausgabe
     * delegiert an [GermanFormat.date].
     */
    fun format(date: LocalDate): String = GermanFormat.date(date)

    /**
     * Ergänzt eine zweistellige Jahreszahl zur vollen vierstelligen (siehe
     * [TWO_DIGIT_YEAR_PIVOT]). Werte außerhalb von 0–99 bleiben unverändert.
     */
    fun expandYear(year: Int): Int = when (year) {
        in 0..99 -> if (year < TWO_DIGIT_YEAR_PIVOT) 2000 + year else 1900 + year
        else -> year
    }

    /**
     * Gibt die kanonische Form `TT.MM.JJJJ` zurück, wenn die Eingabe parsbar
     * ist, sonst den Eingabewert unverändert.
     */
    fun normalize(text: String): String = parse(text)?.let { format(it) } ?: text

    private fun split(raw: String): List<String>? {
        // Trailing dots are stripped first, so "15.07." splits into two parts and not three with
        // an empty last one.
        val trimmed = raw.trim().trimEnd('.')
        if (trimmed.isEmpty()) return null
        val parts = trimmed.split('.', '/').map { it.trim() }
        // Each part must be 1–4 ASCII digits, which also rejects signs that toIntOrNull would
        // accept; five-digit years fail here.
        if (parts.any { it.isEmpty() || it.length > 4 || !it.all { c -> c in '0'..'9' } }) return null
        return parts
    }

    private fun build(day: String, month: String, year: String): LocalDate? {
        // Day and month allow at most two digits, so "001" is rejected even though it would parse
        // to 1.
        if (day.length > 2 || month.length > 2) return null
        val monthInt = month.toIntOrNull() ?: return null
        // A three-digit year is rejected rather than taken literally. One- and two-digit years are
        // expanded, e.g. "5" becomes 2005 and "85" becomes 1985.
        if (year.length == 3) return null
        val yearInt = year.toIntOrNull() ?: return null
        val normalizedYear = if (year.length <= 2) expandYear(yearInt) else yearInt
        if (normalizedYear !in MIN_YEAR..MAX_YEAR) return null
        if (monthInt !in 1..12) return null
        val dayInt = day.toIntOrNull() ?: return null
        if (dayInt !in 1..31) return null
        // The 1–31 check does not rule out dates like 31.04. or 29.02.2023. LocalDate throws for
        // those, and null is returned.
        return try {
            LocalDate(normalizedYear, monthInt, dayInt)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
