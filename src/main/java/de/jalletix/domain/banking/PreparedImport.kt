/*
 * Holds an uploaded bank file together with its format detection, optional CSV analysis, parse
 * result and suggestions; format, mapping need and IBAN are computed from these on each access.
 */
package de.jalletix.domain.banking

import de.jalletix.bankimport.CsvAnalysis
import de.jalletix.bankimport.DetectedBankFile
import de.jalletix.model.bank.BankFileFormat
import de.jalletix.model.bank.ParsedBankFile

/**
 * Vorbereiteter Import.
 */
class PreparedImport(
    val fileName: String,
    val bytes: ByteArray,
    val detected: DetectedBankFile,
    val csv: CsvAnalysis?,
    /** Bereits geparste Datei, sofern vorhanden. */
    val parsed: ParsedBankFile?,
    /** Vorgeschlagene Vorlage, sofern vorhanden. */
    val suggestedTemplate: BankImportTemplateView?,
    /** Vorgeschlagenes Zielkonto, sofern vorhanden. */
    val suggestedAccountId: String?,
) {
    val format: BankFileFormat get() = detected.format
    /**
     * Only CSV files need a column mapping; any other detected format does not.
     */
    val needsMapping: Boolean get() = format == BankFileFormat.CSV
    val fileIban: String? get() = parsed?.accountIban
}
