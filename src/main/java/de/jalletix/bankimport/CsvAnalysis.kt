/*
 * Holds the raw CSV analysis; BankFileParser passes its rows, dialect and mapping on to
 * CsvBankParser.parse.
 */
package de.jalletix.bankimport

import de.jalletix.model.bank.CsvColumnMapping
import de.jalletix.model.bank.CsvDialect

/** Ergebnis der Rohanalyse: Dialekt, Zeilen, abgeleitete Spalten-Zuordnung. */
data class CsvAnalysis(
    val dialect: CsvDialect,
    val rows: List<List<String>>,
    val headers: List<String>,
    val mapping: CsvColumnMapping,
    val bankProfile: String?,
    val headerSignature: String,
) {
    /**
     * Rows up to and including headerRow are dropped: with headerRow 2, rows 0 to 2 go.
     */
    val dataRows: List<List<String>> get() = if (dialect.hasHeader) rows.drop(dialect.headerRow + 1) else rows
}
