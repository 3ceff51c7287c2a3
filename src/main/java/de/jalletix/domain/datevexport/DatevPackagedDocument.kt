/*
 * Pairs entry and document ids with a GUID, a path and a source file.
 */
package de.jalletix.domain.datevexport

import java.io.File

data class DatevPackagedDocument(
    val entryId: String,
    val documentId: String,
    val guid: String,
    val path: String,
    val source: File,
)
