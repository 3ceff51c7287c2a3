package de.jalletix.model.bank

import kotlinx.serialization.Serializable

/** Decimal separator used in a CSV bank statement. */
@Serializable
enum class CsvDecimalSeparator(val symbol: Char) {
    /**
     * Default in CsvDialect, whose ';' delimiter leaves commas free for decimals.
     */
    COMMA(','),
    DOT('.'),
}
