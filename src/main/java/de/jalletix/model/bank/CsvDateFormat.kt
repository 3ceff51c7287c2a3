package de.jalletix.model.bank

import kotlinx.serialization.Serializable

/** Date pattern used in a CSV bank statement. */
@Serializable
enum class CsvDateFormat(val pattern: String) {
    DD_MM_YYYY("dd.MM.yyyy"),
    /**
     * Two-digit year: the century does not appear in the text.
     */
    DD_MM_YY("dd.MM.yy"),
    YYYY_MM_DD("yyyy-MM-dd"),
    DD_SLASH_MM_SLASH_YYYY("dd/MM/yyyy"),
}
