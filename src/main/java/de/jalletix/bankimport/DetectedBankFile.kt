package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat

/** Result of format detection: the format, its schema version if known, and the decoded text. */
data class DetectedBankFile(
    val format: BankFileFormat,
    val version: String?,
    val encoding: String,
    val text: String,
)
