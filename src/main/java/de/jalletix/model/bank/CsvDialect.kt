package de.jalletix.model.bank

import kotlinx.serialization.Serializable

/**
 * CSV dialect used to parse a bank statement. Field names are the serialized keys.
 */
@Serializable
data class CsvDialect(
    val delimiter: Char = ';',
    val encoding: String = "UTF-8",
    val dateFormat: CsvDateFormat = CsvDateFormat.DD_MM_YYYY,
    val decimalSeparator: CsvDecimalSeparator = CsvDecimalSeparator.COMMA,
    /** Zero-based index of the header row within the file. */
    val headerRow: Int = 0,
    val hasHeader: Boolean = true,
)
