/*
 * Checks HeuristicGermanOcrEngine on generated receipt PDFs. It picks supplier, invoice number,
 * date and amounts from German text lines and derives a missing gross from net plus VAT. For
 * unreadable input it returns one empty result per OcrField with zero confidence.
 */
package de.jalletix.domain.purchases

import de.jalletix.core.money.Decimal
import de.jalletix.domain.documents.OcrField
import de.jalletix.domain.purchases.ocr.HeuristicGermanOcrEngine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HeuristicGermanOcrEngineTest {
    private val engine = HeuristicGermanOcrEngine()

    /**
     * Reduces the result list to a map from field to value, so a field absent from the results
     * reads as null.
     */
    private fun fields(bytes: ByteArray, mime: String = "application/pdf", name: String = "beleg.pdf") =
        engine.extractFields(bytes, mime, name).associate { it.field to it.value }

    @Test
    fun `a German invoice PDF gives supplier, number, date and amounts`() {
        val f = fields(
            receiptPdf(
                "Bürobedarf Schmidt GmbH",
                "Rechnungsnr.: R-2026-104 vom 12.03.2026",
                "Datum: 12.03.2026",
                "Netto 1.000,00 EUR",
                "USt 19 % 190,00 EUR",
                "Gesamtbetrag 1.190,00 EUR",
            ),
        )
        assertEquals("Bürobedarf Schmidt GmbH", f[OcrField.SUPPLIER])
        // The number stops before "vom". The date is returned in ISO form, while the amounts stay
        // in German notation.
        assertEquals("R-2026-104", f[OcrField.INVOICE_NUMBER])
        assertEquals("2026-03-12", f[OcrField.DATE])
        assertEquals("1.190,00", f[OcrField.GROSS])
        assertEquals("1.000,00", f[OcrField.NET])
        assertEquals("190,00", f[OcrField.VAT])
    }

    @Test
    fun `a missing gross is derived from net and VAT and reads back as a German amount`() {
        // No gross line exists here. Net 1100,50 plus VAT 209,10 gives a gross of 1309,60.
        val results = engine.extractFields(receiptPdf("Tankstelle Nord", "Nettobetrag 1100,50", "MwSt 209,10"), "application/pdf", "b.pdf")
        val gross = results.first { it.field == OcrField.GROSS }
        // The receipts inbox reads every amount with parseGerman.
        assertEquals(0, Decimal.parseGerman(gross.value!!).compareTo(Decimal.parsePlain("1309.60")))
        assertEquals(83.0, gross.confidence)
    }

    @Test
    fun `unreadable input gives every field empty with no confidence`() {
        val results = engine.extractFields("kein pdf".toByteArray(), "application/pdf", "kaputt.pdf")
        // Even when nothing is read, there is one result per field, in the order of
        // OcrField.entries.
        assertEquals(OcrField.entries.toList(), results.map { it.field })
        assertTrue(results.all { it.value == null && it.confidence == 0.0 })
    }
}
