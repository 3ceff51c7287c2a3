package de.jalletix.app.screens.documents

/**
 * Defaults call DocumentsStrings on each construction, so selectedCategory starts as the
 * localized "all" label and loading starts true.
 */
data class DocumentsUiState(
    val loading: Boolean = true,
    val cards: List<DocumentCard> = emptyList(),
    val categories: List<Pair<String, Int>> = emptyList(),
    val selectedCategory: String = DocumentsStrings.categoryAll,
    val archivePath: String = "",
    val fileCountAndSize: String = "",
    val revealLabel: String = DocumentsStrings.revealLabelMac,
    val integrityBanner: String? = null,
    val integrityOk: Boolean = true,
    val toast: String? = null,
    val hasMore: Boolean = false,
)
