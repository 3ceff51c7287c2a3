package de.jalletix.app.screens.banking

import de.jalletix.model.bank.CsvColumnMapping

/**
 * One CSV column field: its label, whether it is [required], and how to read/write its index on
 * [CsvColumnMapping].
 */
internal class MappingField(
    val label: String,
    val required: Boolean,
    val get: (CsvColumnMapping) -> Int,
    val set: (CsvColumnMapping, Int) -> CsvColumnMapping,
)
