/*
 * Contract that turns a file's bytes, MIME type and name into a list of OCR field results.
 */
package de.jalletix.domain.purchases.ocr

import de.jalletix.domain.documents.OcrFieldResult

interface OcrEngine {
    fun extractFields(
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
    ): List<OcrFieldResult>
}
