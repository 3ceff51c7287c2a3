package de.jalletix.domain.sales

import de.jalletix.model.invoice.InvoiceDocument
import kotlinx.serialization.json.Json

/**
 * Single JSON codec for sales snapshots.
 *
 * Unknown keys are ignored when decoding; default values are always encoded.
 */
object SalesSnapshotCodec {
    /**
     * One configured instance, so encoding and decoding always share the same settings.
     */
    private val json =
        Json {
            // Snapshots carrying fields the model no longer has still decode.
            ignoreUnknownKeys = true
            // Every field is written explicitly instead of relying on class defaults at decode
            // time.
            encodeDefaults = true
        }

    fun encode(document: InvoiceDocument): String = json.encodeToString(InvoiceDocument.serializer(), document)

    fun decode(snapshotJson: String): InvoiceDocument = json.decodeFromString(InvoiceDocument.serializer(), snapshotJson)
}
