/*
 * Lists invoice kinds with numeric codes; kotlinx serialization writes the constant name, not the
 * number.
 */
package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

@Serializable
enum class InvoiceTypeCode(val untdid1001Code: Int) {
    COMMERCIAL_INVOICE(380),
    PARTIAL_INVOICE(326),           // Teilrechnung
    /**
     * Shares 380 with COMMERCIAL_INVOICE, so that number alone cannot identify the constant.
     */
    FINAL_INVOICE(380),             // Schlussrechnung
    CORRECTED_INVOICE(384),         // Korrigierte Rechnung
    CREDIT_NOTE(381),               // Gutschrift
}
