package de.jalletix.domain.contacts.csv

/**
 * Boundary mapping: CSV header column index → customer import field.
 */
data class CustomerCsvColumnMapping(
    val columnToField: Map<Int, CustomerImportField>,
) {
    /**
     * Several columns on one field: the first map entry wins; null if none maps.
     */
    fun columnFor(field: CustomerImportField): Int? =
        columnToField.entries.firstOrNull { it.value == field }?.key

    companion object {
        /**
         * Each header index gets an entry, and unrecognised ones get Ignored.
         */
        fun guess(header: List<String>): CustomerCsvColumnMapping =
            CustomerCsvColumnMapping(header.mapIndexed { idx, h -> idx to CustomerImportField.guessFor(h) }.toMap())
    }
}
