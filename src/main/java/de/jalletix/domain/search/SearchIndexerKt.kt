@file:JvmName("SearchIndexerKt")

package de.jalletix.domain.search

import kotlinx.datetime.LocalDate

/** German short date, e.g. "05.03.2026". */
internal fun LocalDate.german(): String = "%02d.%02d.%04d".format(dayOfMonth, monthNumber, year)

/**
 * ASCII mirror of German text: umlauts expand to their two-letter form and
 * "ß" becomes "ss".
 */
internal fun germanTransliteration(text: String): String = text
    .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
    .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")
    .replace("ß", "ss")
