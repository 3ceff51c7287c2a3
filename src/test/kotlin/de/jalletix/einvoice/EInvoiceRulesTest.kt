package de.jalletix.einvoice

import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.einvoice.validation.En16931Validator
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EInvoiceRulesTest {
    private val writer = MustangEInvoiceWriter()

    private fun errorRules(report: ValidationReport) =
        report.issues.filter { it.severity == Severity.ERROR }.mapNotNull { it.rule }

    @Test
    fun `XRechnung without buyer reference is refused, the diagnostic export still writes`() {
        val doc = SampleInvoice.build().let { it.copy(buyer = it.buyer.copy(leitwegId = null)) }
        val e = assertFailsWith<EInvoiceValidationException> { writer.writeXml(doc, EInvoiceFormat.XRECHNUNG_UBL) }
        assertContains(errorRules(e.report), "BT-10")
        assertTrue(writer.writeXml(doc, EInvoiceFormat.XRECHNUNG_UBL, diagnostic = true).isNotEmpty())
        // plain EN 16931 (ZUGFeRD) does not ask for the buyer reference
        assertTrue(En16931Validator.validate(doc, EInvoiceFormat.ZUGFERD_EN16931).isValid())
    }

    @Test
    fun `totals that do not add up are flagged`() {
        val doc = SampleInvoice.build().let { it.copy(totals = it.totals.copy(grandTotal = SampleInvoice.money("356.99"))) }
        val rules = errorRules(En16931Validator.validate(doc, EInvoiceFormat.XRECHNUNG_CII))
        assertContains(rules, "BR-CO-15")
        assertContains(rules, "BR-CO-16")
    }

    @Test
    fun `seller without any identifier and an invalid IBAN are errors`() {
        val doc = SampleInvoice.build().let {
            it.copy(seller = it.seller.copy(vatId = null), paymentTerms = it.paymentTerms?.copy(iban = "DE89370400440532013001"))
        }
        val rules = errorRules(En16931Validator.validate(doc, EInvoiceFormat.XRECHNUNG_CII))
        assertContains(rules, "BR-CO-26")
        assertContains(rules, "BR-DE-19")
    }

    @Test
    fun `XML that is no e-invoice is not read`() {
        val reader = MustangEInvoiceReader()
        assertNull(reader.read("<order xmlns=\"urn:example\"/>".toByteArray(), "order.xml"))
        assertNull(reader.read("not xml".toByteArray(), "x.xml"))
    }
}
