/*
 * Checks the validation rules around export and import. Each test alters one part of the sample
 * invoice and then either calls En16931Validator directly, lets the writer refuse the document, or
 * feeds bytes to the reader. errorRules reduces a report to the rule codes of its errors, so
 * assertions name rules such as BT-10 or BR-CO-15 rather than messages. writeXml throws
 * EInvoiceValidationException with a report for a document it refuses, unless diagnostic is set.
 */
package de.jalletix.einvoice

import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.einvoice.validation.En16931Validator
import de.jalletix.core.money.VatRate
import de.jalletix.model.invoice.DocumentAllowance
import de.jalletix.model.invoice.InvoiceTaxSummaryEntry
import de.jalletix.model.invoice.InvoiceTypeCode
import de.jalletix.model.invoice.PrecedingInvoiceReference
import de.jalletix.model.invoice.VatCategoryCode
import kotlin.test.assertFalse
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EInvoiceRulesTest {
    private val writer = MustangEInvoiceWriter()

    /**
     * Keeps only ERROR issues and drops those without a rule code, so a rule found here is proven
     * to be an error and not a warning.
     */
    private fun errorRules(report: ValidationReport) =
        report.issues.filter { it.severity == Severity.ERROR }.mapNotNull { it.rule }

    @Test
    fun `XRechnung without buyer reference is refused, the diagnostic export still writes`() {
        // Removing the Leitweg ID leaves the buyer reference empty.
        val doc = SampleInvoice.build().let { it.copy(buyer = it.buyer.copy(leitwegId = null)) }
        // The strict export throws, and its report carries the BT-10 error.
        val e = assertFailsWith<EInvoiceValidationException> { writer.writeXml(doc, EInvoiceFormat.XRECHNUNG_UBL) }
        assertContains(errorRules(e.report), "BT-10")
        // With diagnostic = true the same refused document is still written.
        assertTrue(writer.writeXml(doc, EInvoiceFormat.XRECHNUNG_UBL, diagnostic = true).isNotEmpty())
        // plain EN 16931 (ZUGFeRD) does not ask for the buyer reference
        assertTrue(En16931Validator.validate(doc, EInvoiceFormat.ZUGFERD_EN16931).isValid())
    }

    @Test
    fun `totals that do not add up are flagged`() {
        // 356.99 is one cent short of 300.00 net plus 57.00 VAT, and it no longer matches the
        // unchanged 357.00 due amount with 0.00 prepaid, so both sum checks must fire.
        val doc = SampleInvoice.build().let { it.copy(totals = it.totals.copy(grandTotal = SampleInvoice.money("356.99"))) }
        val rules = errorRules(En16931Validator.validate(doc, EInvoiceFormat.XRECHNUNG_CII))
        assertContains(rules, "BR-CO-15")
        assertContains(rules, "BR-CO-16")
    }

    @Test
    fun `a tax amount half a euro off basis times rate is an error, not a rounding warning`() {
        // 19 % of the 300.00 basis is 57.00; 57.50 is fifty cents off, and BR-CO-17 must come back
        // as an error rather than a tolerated rounding difference.
        val doc = SampleInvoice.build().let { it.copy(taxSummary = listOf(it.taxSummary[0].copy(vatAmount = SampleInvoice.money("57.50")))) }
        assertContains(errorRules(En16931Validator.validate(doc, EInvoiceFormat.XRECHNUNG_CII)), "BR-CO-17")
    }

    @Test
    fun `seller without any identifier and an invalid IBAN are errors`() {
        val doc = SampleInvoice.build().let {
            // The VAT ID is the only seller identifier the sample sets, so clearing it leaves
            // none. The IBAN differs from the sample's only in its last digit, and the test
            // expects it to fail as BR-DE-19.
            it.copy(seller = it.seller.copy(vatId = null), paymentTerms = it.paymentTerms?.copy(iban = "DE89370400440532013001"))
        }
        val rules = errorRules(En16931Validator.validate(doc, EInvoiceFormat.XRECHNUNG_CII))
        assertContains(rules, "BR-CO-26")
        assertContains(rules, "BR-DE-19")
    }

    @Test
    fun `XML that is no e-invoice is not read`() {
        val reader = MustangEInvoiceReader()
        // Well-formed XML of another kind and input that is no XML at all must both yield null
        // rather than an exception.
        assertNull(reader.read("<order xmlns=\"urn:example\"/>".toByteArray(), "order.xml"))
        assertNull(reader.read("not xml".toByteArray(), "x.xml"))
    }

    @Test
    fun `a credit note with a document allowance keeps type, allowance and reference in CII and UBL`() {
        val base = SampleInvoice.build()
        // Shorthand for building Money from plain decimal strings.
        val m = SampleInvoice::money
        // The 30.00 allowance at 19 % lowers the basis from 300.00 to 270.00; 19 % of that is
        // 51.30, giving 321.30 due. Tax summary and totals are set by hand to these figures.
        val doc = base.copy(
            typeCode = InvoiceTypeCode.CREDIT_NOTE,
            precedingInvoiceReference = PrecedingInvoiceReference("RE-2026-0041", LocalDate(2026, 2, 1)),
            allowances = listOf(DocumentAllowance(m("30.00"), VatCategoryCode.STANDARD,
                VatRate.ofInt(19), "Rabatt 10 %")),
            taxSummary = listOf(base.taxSummary[0].copy(netBasis = m("270.00"), vatAmount = m("51.30"))),
            totals = base.totals.copy(allowanceTotal = m("30.00"), taxBasis = m("270.00"), taxTotal = m("51.30"),
                grandTotal = m("321.30"), duePayable = m("321.30")),
        )
        val writer = MustangEInvoiceWriter()
        for (format in listOf(EInvoiceFormat.XRECHNUNG_CII, EInvoiceFormat.XRECHNUNG_UBL)) {
            // The !! fails the test with an exception if the reader does not recognise the output.
            val parsed = MustangEInvoiceReader().read(writer.writeXml(doc, format), "gs.xml")!!
            // The format name as message tells which of the two outputs failed.
            assertEquals(doc.typeCode, parsed.document.typeCode, format.name)
            assertEquals(doc.totals, parsed.document.totals, format.name)
            // Allowances are compared as amount and reason pairs only; their category and rate are
            // not checked.
            assertEquals(doc.allowances.map { it.amount to it.reason }, parsed.document.allowances.map { it.amount to it.reason }, format.name)
            assertEquals("RE-2026-0041", parsed.document.precedingInvoiceReference?.invoiceNumber, format.name)
            assertTrue(parsed.report.isValid(), parsed.report.issues.toString())
        }
    }

    @Test
    fun `an e-invoice in a currency the program does not know is not read`() {
        val reader = MustangEInvoiceReader()
        // Only the text of the currency element is swapped, so the currency is the one change the
        // reader sees.
        val cii = writer.writeXml(SampleInvoice.build(), EInvoiceFormat.XRECHNUNG_CII).decodeToString()
            .replace(">EUR</ram:InvoiceCurrencyCode>", ">USD</ram:InvoiceCurrencyCode>")
        assertNull(reader.read(cii.toByteArray(), "usd.xml"))
        // The same swap for UBL, where the currency sits in DocumentCurrencyCode.
        val ubl = writer.writeXml(SampleInvoice.build(), EInvoiceFormat.XRECHNUNG_UBL).decodeToString()
            .replace(">EUR</cbc:DocumentCurrencyCode>", ">USD</cbc:DocumentCurrencyCode>")
        assertNull(reader.read(ubl.toByteArray(), "usd-ubl.xml"))
    }

    @Test
    fun `an invoice not subject to VAT carries no VAT rate in CII or UBL`() {
        val base = SampleInvoice.build()
        val m = SampleInvoice::money
        // Every line and the single tax entry move to OUT_OF_SCOPE at rate ZERO; with 0.00 VAT the
        // grand total equals the 300.00 net.
        val doc = base.copy(
            lines = base.lines.map { it.copy(vatCategory = VatCategoryCode.OUT_OF_SCOPE, vatRate = VatRate.ZERO) },
            taxSummary = listOf(InvoiceTaxSummaryEntry(VatCategoryCode.OUT_OF_SCOPE, VatRate.ZERO, m("300.00"), m("0.00"))),
            totals = base.totals.copy(taxTotal = m("0.00"), grandTotal = m("300.00"), duePayable = m("300.00")),
        )
        // diagnostic = true writes even where the strict export would throw, so only the markup is
        // checked: no rate element may appear in either syntax.
        assertFalse("RateApplicablePercent" in writer.writeXml(doc, EInvoiceFormat.XRECHNUNG_CII, diagnostic = true).decodeToString())
        assertFalse("cbc:Percent" in writer.writeXml(doc, EInvoiceFormat.XRECHNUNG_UBL, diagnostic = true).decodeToString())
    }
}
