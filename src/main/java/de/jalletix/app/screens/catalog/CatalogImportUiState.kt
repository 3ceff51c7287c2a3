/*
 * Immutable snapshot of every wizard input and result; the view model replaces it through copy,
 * and a null importedCount means nothing has been imported yet.
 */
package de.jalletix.app.screens.catalog

import de.jalletix.core.error.AppError
import de.jalletix.domain.catalog.csv.CatalogCsvColumnMapping
import de.jalletix.domain.catalog.csv.CatalogCsvParseResult
import de.jalletix.domain.catalog.csv.CatalogCsvPreviewRow

data class CatalogImportUiState(
    val stepIndex: Int = 0,
    val fileName: String? = null,
    val parsed: CatalogCsvParseResult? = null,
    val mapping: CatalogCsvColumnMapping = CatalogCsvColumnMapping(emptyMap()),
    val skipDuplicates: Boolean = true,
    val preview: List<CatalogCsvPreviewRow> = emptyList(),
    val importedCount: Int? = null,
    val error: AppError? = null,
)
