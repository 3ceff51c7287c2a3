/*
 * Maps CSV column indexes to import fields, either given directly or guessed from header text.
 */
package de.jalletix.domain.catalog.csv

data class CatalogCsvColumnMapping(val columnToField: Map<Int, ItemImportField>) {

    /**
     * The lowest matching column wins, because guessed maps keep header order.
     */
    fun columnFor(field: ItemImportField): Int? =
        columnToField.entries.firstOrNull { it.value == field }?.key

    companion object {
        fun guess(header: List<String>): CatalogCsvColumnMapping =
            CatalogCsvColumnMapping(header.mapIndexed { idx, h -> idx to ItemImportField.guessFor(h) }.toMap())
    }
}
