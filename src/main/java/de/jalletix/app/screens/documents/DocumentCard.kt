package de.jalletix.app.screens.documents

/** One row of the document list (UI-ready). */
data class DocumentCard(
    val id: String,
    val kind: String,
    val tag: String,
    val fileName: String,
    val linkLabel: String,
    val date: String,
    val hash: String,
    val category: String,
)
