package de.jalletix.bankimport

import de.jalletix.model.bank.ParsedBankFile

/** Parsed CSV statement plus the rows that could not be read. */
data class CsvParseResult(
    val file: ParsedBankFile,
    val skipped: List<SkippedCsvRow>,
)
