/*
 * One OCR field value, possibly null, with a confidence shown as a percentage.
 */
package de.jalletix.domain.documents

data class OcrFieldResult(val field: OcrField, val value: String?, val confidence: Double)
