package de.jalletix.domain.banking

/** Outcome of one commit. `documentId` and `templateId` refer to records created along with it. */
data class ImportResult(
    val importId: String?,
    val totalRows: Int,
    val imported: Int,
    val duplicates: Int,
    val skipped: Int,
    val documentId: String?,
    val templateId: String?,
)
