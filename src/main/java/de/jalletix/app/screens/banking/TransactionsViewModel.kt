package de.jalletix.app.screens.banking

import de.jalletix.core.format.GermanDate
import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

private const val PAGE = 200
private const val DEBOUNCE_MS = 250L

/**
 * Parse a German date to a [LocalDate], or null if it can't be parsed.
 * Top-level so the filter helpers can use it.
 */
fun parseDate(text: String): LocalDate? = GermanDate.parse(text)

/** A German amount, or null (blank or unparsable input is not applied as a filter). */
internal fun parseMoney(text: String): Money? {
    val t = text.trim()
    if (t.isEmpty()) return null
    // runCatching turns any parse exception into null, so malformed input drops the filter instead
    // of throwing.
    return runCatching { Money.parseGerman(t) }.getOrNull()
}
