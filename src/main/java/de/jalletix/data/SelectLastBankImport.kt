/*
 * Records an import's file name, source format and import time as a kotlin.time Instant.
 */
package de.jalletix.data

import kotlin.time.Instant

data class SelectLastBankImport(
    val file_name: String,
    val source_format: String,
    val imported_at: Instant,
)
