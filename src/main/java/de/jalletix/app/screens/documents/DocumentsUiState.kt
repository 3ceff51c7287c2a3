package de.jalletix.app.screens.documents

/**
 * Defaults call getDocumentsStrings() on each construction, so selectedCategory starts as the
 * localized "all" label and loading starts true.
 */
data class DocumentsUiState(
    val loading: Boolean = true,
    val cards: List<DocumentCard> = emptyList(),
    val categories: List<Pair<String, Int>> = emptyList(),
    val selectedCategory: String = getDocumentsStrings().categoryAll,
    val archivePath: String = "",
    val fileCountAndSize: String = "",
    val revealLabel: String = getDocumentsStrings().revealLabelMac,
    val integrityBanner: String? = null,
    val integrityOk: Boolean = true,
    val toast: String? = null,
    val hasMore: Boolean = false,
)
