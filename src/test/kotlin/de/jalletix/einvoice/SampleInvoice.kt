/*
 * Builds the one invoice that the e-invoice and PDF tests share, with every value written out as a
 * literal. Line nets, tax summary and totals are given separately and not computed from each
 * other. Tests derive variants with copy, so any change to the lines must be matched by hand in
 * taxSummary and totals, or the sum rules fail. The buyer carries a Leitweg ID, which the strict
 * XRechnung export requires, and the VAT ID is the only seller identifier set here.
 */
package de.jalletix.einvoice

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
import kotlinx.datetime.LocalDate

/** A complete XRechnung-ready invoice: 2 lines at 19 %, 300.00 net, 357.00 gross. */
object SampleInvoice {
    /**
     * Parses with Decimal.parsePlain, so amounts are written with a decimal point, as in
     * money("357.00").
     */
    fun money(s: String) = Money.of(Decimal.parsePlain(s))

    /**
     * Builds a new document on each call, so tests can copy and alter it freely. The nets add up
     * as 2 × 100.00 = 200.00 plus 1 × 100.00 = 100.00, giving the 300.00 basis; 19 % of that is
     * 57.00, and with 0.00 prepaid 357.00 is due.
     */
    fun build(): InvoiceDocument = InvoiceDocument(
        id = "doc-1",
        typeCode = InvoiceTypeCode.COMMERCIAL_INVOICE,
        number = "RE-2026-0042",
        issueDate = LocalDate(2026, 3, 2),
        servicePeriod = ServicePeriod(LocalDate(2026, 2, 1), LocalDate(2026, 2, 28)),
        dueDate = LocalDate(2026, 3, 16),
        seller = Party(
            name = "Muster Werkstatt GmbH",
            address = Address("Hauptstraße 1", "10115", "Berlin", "DE"),
            vatId = "DE123456789",
            contact = PartyContact("Erika Muster", "030 1234567", "info@muster.de"),
            email = "info@muster.de",
        ),
        buyer = Party(
            name = "Stadtverwaltung Beispiel",
            address = Address("Rathausplatz 5", "80331", "München", "DE"),
            email = "einkauf@beispiel.de",
            leitwegId = "991-12345-67",
        ),
        paymentTerms = PaymentTerms(
            description = "Zahlbar innerhalb 14 Tagen ohne Abzug.",
            dueDate = LocalDate(2026, 3, 16),
            iban = "DE89370400440532013000",
        ),
        lines = listOf(
            line("1", "Beratung", "2", "100.00", "200.00"),
            line("2", "Montage", "1", "100.00", "100.00"),
        ),
        taxSummary = listOf(
            InvoiceTaxSummaryEntry(VatCategoryCode.STANDARD, VatRate.ofInt(19), money("300.00"), money("57.00")),
        ),
        totals = InvoiceTotals(
            lineTotal = money("300.00"),
            taxBasis = money("300.00"),
            taxTotal = money("57.00"),
            grandTotal = money("357.00"),
            prepaid = money("0.00"),
            duePayable = money("357.00"),
        ),
        notes = listOf("Vielen Dank für Ihren Auftrag."),
    )

    /**
     * net is passed in rather than computed from quantity times price, so callers keep the three
     * consistent; every line gets the same unit code and standard 19 % VAT.
     */
    private fun line(id: String, name: String, qty: String, price: String, net: String) = InvoiceLine(
        id = id,
        name = name,
        quantity = Quantity.of(Decimal.parsePlain(qty)),
        unitCode = "HUR",
        unitPrice = UnitPrice.of(Decimal.parsePlain(price)),
        net = money(net),
        vatCategory = VatCategoryCode.STANDARD,
        vatRate = VatRate.ofInt(19),
    )
}
