/*
 * Builds a column-index-to-field map by guessing each header cell's field, and tells callers which
 * column supplies a given field.
 */
package de.jalletix.domain.contacts.csv

/**
 * Boundary mapping: CSV header column index → supplier import field.
 */
data class SupplierCsvColumnMapping(
    val columnToField: Map<Int, SupplierImportField>,
) {
    /**
     * When several columns share a field, the first entry in map iteration order wins; returns
     * null if no column has it.
     */
    fun columnFor(field: SupplierImportField): Int? =
        columnToField.entries.firstOrNull { it.value == field }?.key

    companion object {
        fun guess(header: List<String>): SupplierCsvColumnMapping {
            val map =
                header
                    .mapIndexed { idx, h -> idx to SupplierImportField.guessFor(h) }
                    .toMap()
            return SupplierCsvColumnMapping(map)
        }
    }
}
