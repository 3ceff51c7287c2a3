/*
 * Builds a one-line sample invoice from the onboarding wizard's state and turns it into PDF bytes
 * through the shared PdfRenderer. Blank seller fields fall back to German placeholder text, so the
 * preview never shows empty slots. The kleinunternehmer flag drives the VAT category, the rate,
 * the tax amount, the exemption reason and the footnote together, so these stay consistent.
 * Optional contact, bank and logo data are trimmed or checked first and dropped when empty or
 * unreadable.
 */
package de.jalletix.app.screens.onboarding

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.model.invoice.Address
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.InvoiceTaxSummaryEntry
import de.jalletix.model.invoice.InvoiceTotals
import de.jalletix.model.invoice.InvoiceTypeCode
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PartyContact
import de.jalletix.model.invoice.PaymentTerms
import de.jalletix.model.invoice.ServicePeriod
import de.jalletix.model.invoice.VatCategoryCode
import de.jalletix.pdf.PdfBranding
import de.jalletix.pdf.PdfDocumentOptions
import de.jalletix.pdf.PdfLetterhead
import de.jalletix.pdf.PdfRenderer
import de.jalletix.pdf.PdfTemplate

import java.io.File
import java.time.LocalDate

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus

// Renders a sample invoice PDF from the values entered in the onboarding wizard,
// using the regular PdfRenderer.
class OnboardingInvoicePreview(private val renderer: PdfRenderer) {
    /**
     * The template defaults to the one stored in the state, but a caller can pass another one to
     * preview the same data in a different layout.
     */
    fun render(state: OnboardingState, template: PdfTemplate = state.pdfTemplate): ByteArray {
        // Today's date comes from the system clock via java.time and is rebuilt as a
        // kotlinx.datetime date, so the DatePeriod addition below can compute the due date.
        val today = LocalDate.now().let { kotlinx.datetime.LocalDate(it.year, it.monthValue, it.dayOfMonth) }
        // The fixed sample is 16 units at 75,00 each, and its net is computed from the parsed
        // values rather than written out: 16 × 75,00 = 1200,00.
        val sampleLine = InvoiceLine(
            id = "1",
            name = "Elektroinstallation Büro",
            description = "Leitungen, Steckdosen und Schalter, inkl. Prüfung",
            quantity = Quantity.parseGerman("16"),
            unitCode = "HUR",
            unitPrice = UnitPrice.parseGerman("75,00"),
            net = Money.of(Quantity.parseGerman("16").amount * Decimal.parseGerman("75,00")),
            vatCategory = if (state.kleinunternehmer) VatCategoryCode.EXEMPT else VatCategoryCode.STANDARD,
            vatRate = VatRate.ofInt(if (state.kleinunternehmer) 0 else 19),
        )
        val net = sampleLine.net
        // For kleinunternehmer the tax is set to zero directly, not derived from the zero rate;
        // otherwise it is the net multiplied by the factor of rate 19.
        val vat = if (state.kleinunternehmer) Money.zero() else net.times(sampleLine.vatRate.factor())
        // Each optional seller field is trimmed and turned into null when blank, so the renderer
        // can leave it out. The VAT ID is also suppressed for kleinunternehmer. For the IBAN only
        // spaces are removed. Grand total and amount due are both net plus tax.
        val document = InvoiceDocument(
            id = "onboarding-preview",
            typeCode = InvoiceTypeCode.COMMERCIAL_INVOICE,
            number = state.nextNumber,
            issueDate = today,
            dueDate = today.plus(DatePeriod(days = state.paymentTermDays)),
            seller = Party(
                name = state.name.ifBlank { "Ihr Firmenname" },
                address = Address(
                    street = state.street.ifBlank { "Straße 1" },
                    postalCode = state.zip.ifBlank { "12345" },
                    city = state.city.ifBlank { "Ort" },
                    "DE",
                ),
                vatId = state.vatId.trim().takeIf { it.isNotBlank() && !state.kleinunternehmer },
                taxNumber = state.taxNumber.trim().takeIf { it.isNotBlank() },
                contact = PartyContact(
                    name = state.owner.trim().takeIf { it.isNotBlank() },
                    phone = state.phone.trim().takeIf { it.isNotBlank() },
                    email = state.email.trim().takeIf { it.isNotBlank() },
                ),
                email = state.email.trim().takeIf { it.isNotBlank() },
            ),
            buyer = Party(
                name = "Beispiel Handels AG",
                address = Address(street = "Beispielweg 3", postalCode = "50996", city = "Köln", "DE"),
                contact = PartyContact(name = "Erika Beispiel"),
            ),
            paymentTerms = PaymentTerms(
                iban = state.iban.filter { it != ' ' }.takeIf { it.isNotBlank() },
                bic = state.bic.trim().takeIf { it.isNotBlank() },
            ),
            lines = listOf(sampleLine),
            taxSummary = listOf(
                InvoiceTaxSummaryEntry(
                    vatCategory = sampleLine.vatCategory,
                    vatRate = sampleLine.vatRate,
                    netBasis = net,
                    vatAmount = vat,
                    exemptionReason = if (state.kleinunternehmer) "Kleinunternehmer gemäß § 19 UStG" else null,
                )
            ),
            totals = InvoiceTotals(
                lineTotal = net,
                taxBasis = net,
                taxTotal = vat,
                grandTotal = net.plus(vat),
                Money.zero(),
                duePayable = net.plus(vat),
            ),
            notes = if (state.kleinunternehmer) listOf("Gemäß § 19 UStG wird keine Umsatzsteuer berechnet.") else emptyList(),
            servicePeriod = ServicePeriod(today, today),
        )
        // A logo is used only if the path points to an existing file whose extension is png, jpg
        // or jpeg, in any letter case. Read errors become null, so the preview still renders, just
        // without a logo.
        val logoBytes = state.logoPath
            ?.let { File(it) }
            ?.takeIf { it.isFile && it.extension.lowercase() in setOf("png", "jpg", "jpeg") }
            ?.let { runCatching { it.readBytes() }.getOrNull() }
        // The title word, intro text and customer number are fixed preview values and are not
        // taken from the state.
        val options = PdfDocumentOptions(
            titleWord = "Rechnung",
            introText = "Vielen Dank für Ihren Auftrag. Wir berechnen Ihnen folgende Leistungen:",
            customerNumber = "K-10001",
        )
        val branding = PdfBranding(
            logoPng = logoBytes,
            template = template,
            letterhead = PdfLetterhead(
                phone = state.phone.trim().takeIf { it.isNotBlank() },
                email = state.email.trim().takeIf { it.isNotBlank() },
                bankName = state.bank.trim().takeIf { it.isNotBlank() },
                managementLine = state.owner.trim().takeIf { it.isNotBlank() }?.let {
                    // The check is a case-sensitive substring match on the legal form. For
                    // example, "GmbH & Co. KG" also contains "GmbH" and gets the
                    // "Geschäftsführung" prefix. Any form without "GmbH" or "UG" gets "Inhaber".
                    if (state.legalForm.contains("GmbH") || state.legalForm.contains("UG")) {
                        "Geschäftsführung: $it"
                    } else "Inhaber: $it"
                },
            ),
        )
        // Nothing is cached, so each call reads the clock and the logo file again and renders a
        // fresh document.
        return renderer.render(document, options, branding)
    }
}
