/*
 * Import result: the stored document and whether its hash already existed.
 */
package de.jalletix.domain.documents

import de.jalletix.data.Document

data class DocumentImportOutcome(
    val document: Document,
    val wasDuplicate: Boolean,
)
