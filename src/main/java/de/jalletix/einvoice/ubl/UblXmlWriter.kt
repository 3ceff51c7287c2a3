/*
 * Builds a UBL Invoice or CreditNote XML tree from an InvoiceDocument and returns it as serialized
 * bytes. write is the entry point. It picks the root element and namespace from the type code,
 * then appends the header, the period, the billing reference, the parties, delivery, payment,
 * allowances, tax totals, monetary totals and lines, in the order they appear in the output.
 * Parties and lines are built by helpers that return detached elements, which write then attaches.
 * The DOM Document, the currency code and the out-of-scope flag are computed once and passed to
 * every helper. Money amounts are rounded to two decimals before they are written.
 */
package de.jalletix.einvoice.ubl

import de.jalletix.core.money.Money
import de.jalletix.einvoice.XmlSupport
import de.jalletix.einvoice.XmlSupport.appendElement
import de.jalletix.einvoice.XmlSupport.toIsoDate
import de.jalletix.model.invoice.Address
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.InvoiceTypeCode
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.VatCategoryCode
import org.w3c.dom.Document
import org.w3c.dom.Element

/** Serializes an [InvoiceDocument] into UBL Invoice or CreditNote XML. */
public object UblXmlWriter {

    /**
     * Namespace URIs. The root uses the Invoice or CreditNote one; cac and cbc are the prefixes
     * used by every qualified name below.
     */
    public const val UBL_NS: String =
        "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2"
    public const val UBL_CREDIT_NOTE_NS: String =
        "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2"
    public const val CAC: String =
        "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2"
    public const val CBC: String =
        "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2"

    /**
     * Each section is appended straight to the root as it is produced, so reordering the blocks
     * changes the element order in the output. xrechnungProfile only changes the CustomizationID
     * value.
     */
    public fun write(document: InvoiceDocument, xrechnungProfile: Boolean): ByteArray {
        // A credit note changes the root name and namespace, the type code element, the quantity
        // and line element names, and suppresses DueDate.
        val creditNote = document.typeCode == InvoiceTypeCode.CREDIT_NOTE
        val doc = XmlSupport.newDocument()
        val rootNs = if (creditNote) UBL_CREDIT_NOTE_NS else UBL_NS
        val root = doc.createElementNS(rootNs, if (creditNote) "CreditNote" else "Invoice")
        // Declares the default namespace and the cac and cbc prefixes on the root, so the prefixed
        // names created below serialize under these declarations.
        root.setAttribute("xmlns", rootNs)
        root.setAttribute("xmlns:cac", CAC)
        root.setAttribute("xmlns:cbc", CBC)
        doc.appendChild(root)

        val cur = document.currency.isoCode
        // A single OUT_OF_SCOPE entry in the tax summary makes buildParty drop the VAT-scheme tax
        // IDs for both seller and buyer.
        val outOfScope = document.taxSummary.any { it.vatCategory == VatCategoryCode.OUT_OF_SCOPE }

        // Header
        val customization = if (xrechnungProfile)
            "urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0"
        else "urn:cen.eu:en16931:2017"
        root.appendElement(doc, CBC, "cbc:CustomizationID", customization)
        root.appendElement(doc, CBC, "cbc:ProfileID", "urn:fdc:peppol.eu:2017:poacc:billing:01:1.0")
        // A missing invoice number still produces a cbc:ID element, with empty text.
        root.appendElement(doc, CBC, "cbc:ID", document.number ?: "")
        root.appendElement(doc, CBC, "cbc:IssueDate", document.issueDate.toIsoDate())
        // The due date is only written for invoices, not for credit notes.
        val dueDate = document.dueDate ?: document.paymentTerms?.dueDate
        if (dueDate != null && !creditNote) {
            root.appendElement(doc, CBC, "cbc:DueDate", dueDate.toIsoDate())
        }
        // The numeric type code is written as its decimal string.
        root.appendElement(doc, CBC, if (creditNote) "cbc:CreditNoteTypeCode" else "cbc:InvoiceTypeCode",
            document.typeCode.untdid1001Code.toString())

        (document.notes + document.legalTexts).forEach { note ->
            root.appendElement(doc, CBC, "cbc:Note", note)
        }
        root.appendElement(doc, CBC, "cbc:DocumentCurrencyCode", cur)
        // The Leitweg ID wins over the buyer reference, and blank values count as absent. For
        // example, leitwegId "  " with buyerReference "PO-7" yields "PO-7". If both are blank, no
        // BuyerReference element is written.
        val buyerRef = document.buyer.leitwegId?.takeIf { it.isNotBlank() }
            ?: document.buyer.buyerReference?.takeIf { it.isNotBlank() }
        if (buyerRef != null) {
            root.appendElement(doc, CBC, "cbc:BuyerReference", buyerRef)
        }

        // Invoicing period.
        document.servicePeriod?.let { period ->
            val invoicePeriod = root.appendElement(doc, CAC, "cac:InvoicePeriod")
            invoicePeriod.appendElement(doc, CBC, "cbc:StartDate", period.from.toIsoDate())
            invoicePeriod.appendElement(doc, CBC, "cbc:EndDate", period.to.toIsoDate())
        }

        // Billing reference to the preceding invoice.
        document.precedingInvoiceReference?.let { ref ->
            val billingRef = root.appendElement(doc, CAC, "cac:BillingReference")
            val docRef = billingRef.appendElement(doc, CAC, "cac:InvoiceDocumentReference")
            docRef.appendElement(doc, CBC, "cbc:ID", ref.invoiceNumber)
            ref.issueDate?.let { docRef.appendElement(doc, CBC, "cbc:IssueDate", it.toIsoDate()) }
        }

        // Parties
        root.appendElement(doc, CAC, "cac:AccountingSupplierParty")
            .appendChild(buildParty(doc, document.seller, seller = true, outOfScope))
        root.appendElement(doc, CAC, "cac:AccountingCustomerParty")
            .appendChild(buildParty(doc, document.buyer, seller = false, outOfScope))

        // Actual delivery date; intra-community supplies also get the buyer's address as delivery location.
        val intraCommunity = document.taxSummary.any { it.vatCategory == VatCategoryCode.INTRA_COMMUNITY }
        // Delivery is written when a delivery date exists or any tax entry is intra-community. In
        // the second case the buyer's address is added even without a date.
        if (document.deliveryDate != null || intraCommunity) {
            val delivery = root.appendElement(doc, CAC, "cac:Delivery")
            document.deliveryDate?.let {
                delivery.appendElement(doc, CBC, "cbc:ActualDeliveryDate", it.toIsoDate())
            }
            if (intraCommunity) {
                val location = delivery.appendElement(doc, CAC, "cac:DeliveryLocation")
                val addr = location.appendElement(doc, CAC, "cac:Address")
                // The delivery location reuses the buyer's postal address field by field.
                addr.appendAddressFields(doc, document.buyer.address)
            }
        }

        // Payment means (credit transfer) if an IBAN is present
        val terms = document.paymentTerms
        val iban = terms?.iban
        // PaymentMeans is emitted only when both terms and an IBAN are present. Without an IBAN, a
        // BIC alone is never written.
        if (terms != null && iban != null) {
            val means = root.appendElement(doc, CAC, "cac:PaymentMeans")
            means.appendElement(doc, CBC, "cbc:PaymentMeansCode", "58") // SEPA credit transfer
            // The invoice number doubles as the payment reference.
            document.number?.let { means.appendElement(doc, CBC, "cbc:PaymentID", it) }
            val account = means.appendElement(doc, CAC, "cac:PayeeFinancialAccount")
            // Spaces are stripped from the IBAN, so "DE12 3456" becomes "DE123456".
            account.appendElement(doc, CBC, "cbc:ID", iban.replace(" ", ""))
            if (terms.bic != null) {
                val branch = account.appendElement(doc, CAC, "cac:FinancialInstitutionBranch")
                branch.appendElement(doc, CBC, "cbc:ID", terms.bic)
            }
        }

        // Payment terms text is written independently of the IBAN block.
        if (terms != null && terms.description != null) {
            val paymentTerms = root.appendElement(doc, CAC, "cac:PaymentTerms")
            paymentTerms.appendElement(doc, CBC, "cbc:Note", terms.description)
        }

        // Document-level allowances (charge indicator false)
        document.allowances.forEach { allowance ->
            val ac = root.appendElement(doc, CAC, "cac:AllowanceCharge")
            // Every document-level entry here is written as an allowance. No charge (true) is
            // produced.
            ac.appendElement(doc, CBC, "cbc:ChargeIndicator", "false")
            ac.appendElement(doc, CBC, "cbc:AllowanceChargeReason", allowance.reason)
            // Percent and base amount are optional, and each is written only when present.
            allowance.percent?.let { ac.appendElement(doc, CBC, "cbc:MultiplierFactorNumeric", it.toPlainString()) }
            ac.appendAmount(doc, cur, "cbc:Amount", allowance.amount)
            allowance.baseAmount?.let { ac.appendAmount(doc, cur, "cbc:BaseAmount", it) }
            val tc = ac.appendElement(doc, CAC, "cac:TaxCategory")
            tc.appendElement(doc, CBC, "cbc:ID", allowance.vatCategory.code)
            // As in the tax subtotals and the lines, out-of-scope categories carry no rate.
            if (allowance.vatCategory != VatCategoryCode.OUT_OF_SCOPE) {
                tc.appendElement(doc, CBC, "cbc:Percent", allowance.vatRate.percent.toPlainString())
            }
            tc.appendElement(doc, CAC, "cac:TaxScheme").appendElement(doc, CBC, "cbc:ID", "VAT")
        }

        // Document tax totals
        val taxTotal = root.appendElement(doc, CAC, "cac:TaxTotal")
        // The overall tax amount comes from the totals, not from summing the subtotals below.
        taxTotal.appendAmount(doc, cur, "cbc:TaxAmount", document.totals.taxTotal)
        document.taxSummary.forEach { entry ->
            val subtotal = taxTotal.appendElement(doc, CAC, "cac:TaxSubtotal")
            subtotal.appendAmount(doc, cur, "cbc:TaxableAmount", entry.netBasis)
            subtotal.appendAmount(doc, cur, "cbc:TaxAmount", entry.vatAmount)
            val category = subtotal.appendElement(doc, CAC, "cac:TaxCategory")
            category.appendElement(doc, CBC, "cbc:ID", entry.vatCategory.code)
            // Out-of-scope subtotals carry no rate.
            if (entry.vatCategory != VatCategoryCode.OUT_OF_SCOPE) {
                category.appendElement(doc, CBC, "cbc:Percent", entry.vatRate.percent.toPlainString())
            }
            // Structured exemption reason code, followed by the free-text reason.
            entry.exemptionReasonCode?.let { category.appendElement(doc, CBC, "cbc:TaxExemptionReasonCode", it) }
            // An explicit reason on the entry wins. Otherwise the category decides, which gives no
            // text for standard and zero-rated categories.
            val reason = entry.exemptionReason ?: fallbackExemptionReason(entry.vatCategory)
            reason?.let { category.appendElement(doc, CBC, "cbc:TaxExemptionReason", it) }
            category.appendElement(doc, CAC, "cac:TaxScheme").appendElement(doc, CBC, "cbc:ID", "VAT")
        }

        // Legal monetary total
        val total = root.appendElement(doc, CAC, "cac:LegalMonetaryTotal")
        total.appendAmount(doc, cur, "cbc:LineExtensionAmount", document.totals.lineTotal)
        total.appendAmount(doc, cur, "cbc:TaxExclusiveAmount", document.totals.taxBasis)
        total.appendAmount(doc, cur, "cbc:TaxInclusiveAmount", document.totals.grandTotal)
        // AllowanceTotalAmount is omitted when zero. PrepaidAmount and PayableAmount below are
        // written even when zero.
        if (!document.totals.allowanceTotal.isZero) {
            total.appendAmount(doc, cur, "cbc:AllowanceTotalAmount", document.totals.allowanceTotal)
        }
        total.appendAmount(doc, cur, "cbc:PrepaidAmount", document.totals.prepaid)
        total.appendAmount(doc, cur, "cbc:PayableAmount", document.totals.duePayable)

        // Lines
        document.lines.forEachIndexed { index, line ->
            root.appendChild(buildLine(doc, line, index + 1, cur, creditNote))
        }

        // The whole tree is built in memory before serialization.
        return XmlSupport.serialize(doc)
    }

    /**
     * Writes the address children in the order street, additional street, city, postal code and
     * country. The additional street line is written only when present.
     */
    private fun Element.appendAddressFields(doc: Document, address: Address) {
        appendElement(doc, CBC, "cbc:StreetName", address.street)
        address.addressLine2?.let { appendElement(doc, CBC, "cbc:AdditionalStreetName", it) }
        appendElement(doc, CBC, "cbc:CityName", address.city)
        appendElement(doc, CBC, "cbc:PostalZone", address.postalCode)
        appendElement(doc, CAC, "cac:Country").appendElement(doc, CBC, "cbc:IdentificationCode", address.countryCode)
    }

    /**
     * Returns a detached cac:Party element. The caller wraps it in the supplier or customer
     * container. seller enables the tax-number fallbacks, and outOfScope treats any VAT ID as
     * unusable.
     */
    private fun buildParty(
        doc: Document,
        party: Party,
        seller: Boolean,
        outOfScope: Boolean,
    ): Element {
        val el = doc.createElementNS(CAC, "cac:Party")

        // Electronic address of the party.
        (party.email ?: party.contact?.email)?.let { email ->
            el.appendElement(doc, CBC, "cbc:EndpointID", email).setAttribute("schemeID", "EM")
        }

        // Without a usable VAT ID and without a registration ID, the seller's tax number
        // serves as party identification.
        if (seller && (party.vatId == null || outOfScope) && party.registrationId == null && party.taxNumber != null) {
            // Example: a seller with vatId "DE123", outOfScope true, no registrationId and
            // taxNumber "12/345" gets PartyIdentification 12/345. The same seller also gets an FC
            // tax scheme below and no VAT scheme.
            val ident = el.appendElement(doc, CAC, "cac:PartyIdentification")
            ident.appendElement(doc, CBC, "cbc:ID", party.taxNumber)
        }

        val postal = el.appendElement(doc, CAC, "cac:PostalAddress")
        postal.appendAddressFields(doc, party.address)

        // This applies to the buyer as well, so in an out-of-scope document neither party states a
        // VAT ID.
        if (party.vatId != null && !outOfScope) {
            val taxScheme = el.appendElement(doc, CAC, "cac:PartyTaxScheme")
            taxScheme.appendElement(doc, CBC, "cbc:CompanyID", party.vatId)
            taxScheme.appendElement(doc, CAC, "cac:TaxScheme").appendElement(doc, CBC, "cbc:ID", "VAT")
        }
        // Sellers without a usable VAT ID state their tax number under the FC scheme.
        if (seller && party.taxNumber != null && (party.vatId == null || outOfScope)) {
            // The condition matches the PartyIdentification one minus the registrationId check. A
            // seller with a registration ID therefore still states its tax number here, but not as
            // an identification.
            val taxScheme = el.appendElement(doc, CAC, "cac:PartyTaxScheme")
            taxScheme.appendElement(doc, CBC, "cbc:CompanyID", party.taxNumber)
            taxScheme.appendElement(doc, CAC, "cac:TaxScheme").appendElement(doc, CBC, "cbc:ID", "FC")
        }
        // The legal entity is always written with the party name. The registration ID is added
        // only when present.
        val legal = el.appendElement(doc, CAC, "cac:PartyLegalEntity")
        legal.appendElement(doc, CBC, "cbc:RegistrationName", party.name)
        party.registrationId?.let { legal.appendElement(doc, CBC, "cbc:CompanyID", it) }

        // Contact details, written only if at least one of them is present.
        party.contact?.let { contact ->
            if (contact.name != null || contact.phone != null || contact.email != null) {
                // The Contact element is created only when at least one field exists, so a contact
                // with all fields null leaves no empty element.
                val c = el.appendElement(doc, CAC, "cac:Contact")
                contact.name?.let { c.appendElement(doc, CBC, "cbc:Name", it) }
                contact.phone?.let { c.appendElement(doc, CBC, "cbc:Telephone", it) }
                contact.email?.let { c.appendElement(doc, CBC, "cbc:ElectronicMail", it) }
            }
        }
        return el
    }

    /**
     * Builds one detached line element. position is the 1-based index supplied by write, so the
     * first line gets ID "1".
     */
    private fun buildLine(
        doc: Document,
        line: InvoiceLine,
        position: Int,
        currency: String,
        creditNote: Boolean,
    ): Element {
        val el = doc.createElementNS(CAC, if (creditNote) "cac:CreditNoteLine" else "cac:InvoiceLine")
        el.appendElement(doc, CBC, "cbc:ID", position.toString())
        // Quantity is written at its full scale, with the line's unit code as an attribute.
        el.appendElement(doc, CBC, if (creditNote) "cbc:CreditedQuantity" else "cbc:InvoicedQuantity",
            line.quantity.amount.toPlainString())
            .setAttribute("unitCode", line.unitCode)
        // The net amount is rounded to two decimals inline, with the same effect as appendAmount.
        el.appendElement(doc, CBC, "cbc:LineExtensionAmount", line.net.amount.roundedTo(2).toPlainString())
            .setAttribute("currencyID", currency)

        // Only a positive line allowance is written. Zero or negative values are skipped entirely.
        // Without a reason, the text "Rabatt" is used.
        line.lineAllowance?.takeIf { it.isPositive }?.let { allowance ->
            val ac = el.appendElement(doc, CAC, "cac:AllowanceCharge")
            ac.appendElement(doc, CBC, "cbc:ChargeIndicator", "false")
            ac.appendElement(
                doc, CBC, "cbc:AllowanceChargeReason",
                line.lineAllowanceReason ?: "Rabatt",
            )
            ac.appendElement(doc, CBC, "cbc:Amount", allowance.amount.roundedTo(2).toPlainString())
                .setAttribute("currencyID", currency)
        }

        // Description, when present, is written before Name inside the item.
        val item = el.appendElement(doc, CAC, "cac:Item")
        line.description?.let { item.appendElement(doc, CBC, "cbc:Description", it) }
        item.appendElement(doc, CBC, "cbc:Name", line.name)
        val category = item.appendElement(doc, CAC, "cac:ClassifiedTaxCategory")
        category.appendElement(doc, CBC, "cbc:ID", line.vatCategory.code)
        // Out-of-scope lines get a category ID but no Percent.
        if (line.vatCategory != VatCategoryCode.OUT_OF_SCOPE) {
            category.appendElement(doc, CBC, "cbc:Percent", line.vatRate.percent.toPlainString())
        }
        category.appendElement(doc, CAC, "cac:TaxScheme").appendElement(doc, CBC, "cbc:ID", "VAT")

        // The unit price is written unrounded, so 1.2345 stays 1.2345 while line amounts are
        // rounded.
        el.appendElement(doc, CAC, "cac:Price")
            .appendElement(doc, CBC, "cbc:PriceAmount", line.unitPrice.amount.toPlainString())
            .setAttribute("currencyID", currency)
        return el
    }

    // Fallback text for TaxExemptionReason when the tax summary entry supplies none;
    // standard and zero-rated categories get no reason.
    private fun fallbackExemptionReason(category: VatCategoryCode): String? = when (category) {
        // Every category other than STANDARD and ZERO_RATED, including OUT_OF_SCOPE and
        // INTRA_COMMUNITY, receives the same German fallback text.
        VatCategoryCode.STANDARD,
        VatCategoryCode.ZERO_RATED,
        -> null
        else -> "Nicht steuerbarer Umsatz"
    }

    /**
     * Writes a cbc amount rounded to two decimals in plain notation, with the document currency as
     * the currencyID attribute. The qname supplies the element name, while the namespace is always
     * CBC.
     */
    private fun Element.appendAmount(doc: Document, currency: String, qname: String, m: Money) {
        appendElement(doc, CBC, qname, m.amount.roundedTo(2).toPlainString())
            .setAttribute("currencyID", currency)
    }
}
