/*
 * Holds a bank import template's id, name, format and optional account, CSV dialect, column
 * mapping and header signature as read-only values.
 */
package de.jalletix.domain.banking

import de.jalletix.model.bank.CsvColumnMapping
import de.jalletix.model.bank.CsvDialect

/**
 * As a data class, equality, hashCode and copy compare or carry all seven properties.
 */
data class BankImportTemplateView(
    val id: String,
    val name: String,
    val bankAccountId: String?,
    val format: String,
    val dialect: CsvDialect?,
    val mapping: CsvColumnMapping?,
    val headerSignature: String?,
)
