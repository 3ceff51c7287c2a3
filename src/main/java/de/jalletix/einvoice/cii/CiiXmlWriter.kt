/*
 * Turns an InvoiceDocument into Cross Industry Invoice XML and returns the serialized bytes. write
 * builds a DOM tree top-down: the document context, the document header, one line item per invoice
 * line, and then the header agreement, delivery and settlement blocks. buildLineItem,
 * buildTradeParty and appendAddress build subtrees, either detached for write to attach or
 * appended in place. Flags taken from the tax summary (out-of-scope and intra-community) are
 * computed once and steer what the party, delivery and tax blocks contain. Children are appended
 * in the order the CII schema defines, so moving a block changes schema validity.
 */
package de.jalletix.einvoice.cii

import de.jalletix.core.money.Money
import de.jalletix.einvoice.XmlSupport
import de.jalletix.einvoice.XmlSupport.appendElement
import de.jalletix.model.invoice.Address
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.VatCategoryCode
import org.w3c.dom.Document
import org.w3c.dom.Element

object CiiXmlWriter {

    /**
     * Namespace URIs for the four prefixes used in element names; write declares every prefix on
     * the root element so the serialized output binds them there.
     */
    const val RSM = "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100"
    const val RAM = "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100"
    const val UDT = "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100"
    const val QDT = "urn:un:unece:uncefact:data:standard:QualifiedDataType:100"

    /**
     * When xrechnungProfile is true, the guideline ID names the XRechnung profile on top of the
     * base EN 16931 identifier; otherwise only the base identifier is written.
     */
    fun write(document: InvoiceDocument, xrechnungProfile: Boolean): ByteArray {
        val doc = XmlSupport.newDocument()
        val root = doc.createElementNS(RSM, "rsm:CrossIndustryInvoice")
        root.setAttribute("xmlns:rsm", RSM)
        root.setAttribute("xmlns:ram", RAM)
        root.setAttribute("xmlns:udt", UDT)
        root.setAttribute("xmlns:qdt", QDT)
        doc.appendChild(root)

        val currency = document.currency.isoCode
        // If any tax summary entry is OUT_OF_SCOPE, the whole invoice is treated as out of scope:
        // both parties drop their VAT ID, and the seller is identified by its tax number.
        val outOfScope = document.taxSummary.any { it.vatCategory == VatCategoryCode.OUT_OF_SCOPE }
        // An intra-community entry anywhere in the summary triggers a ShipToTradeParty built from
        // the buyer's data further down.
        val hasIntraCommunity = document.taxSummary.any { it.vatCategory == VatCategoryCode.INTRA_COMMUNITY }

        /* ExchangedDocumentContext */
        val context = appendElement(root, doc, RSM, "rsm:ExchangedDocumentContext")
        appendElement(appendElement(context, doc, RAM, "ram:BusinessProcessSpecifiedDocumentContextParameter"),
            doc, RAM, "ram:ID", "urn:fdc:peppol.eu:2017:poacc:billing:01:1.0")
        val guideline = if (xrechnungProfile) {
            "urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0"
        } else {
            "urn:cen.eu:en16931:2017"
        }
        appendElement(appendElement(context, doc, RAM, "ram:GuidelineSpecifiedDocumentContextParameter"),
            doc, RAM, "ram:ID", guideline)

        /* ExchangedDocument */
        val exchangedDocument = appendElement(root, doc, RSM, "rsm:ExchangedDocument")
        // The ID element is always written, even when the invoice has no number.
        appendElement(exchangedDocument, doc, RAM, "ram:ID", document.number ?: "")
        appendElement(exchangedDocument, doc, RAM, "ram:TypeCode", document.typeCode.untdid1001Code.toString())
        val issueDateTime = appendElement(exchangedDocument, doc, RAM, "ram:IssueDateTime")
        val dateString = appendElement(issueDateTime, doc, UDT, "udt:DateTimeString", XmlSupport.toCiiDate(document.issueDate))
        dateString.setAttribute("format", "102")
        // Notes come first and legal texts after them; each becomes its own IncludedNote.
        for (note in document.notes + document.legalTexts) {
            val included = appendElement(exchangedDocument, doc, RAM, "ram:IncludedNote")
            appendElement(included, doc, RAM, "ram:Content", note)
        }

        /* SupplyChainTradeTransaction */
        val transaction = appendElement(root, doc, RSM, "rsm:SupplyChainTradeTransaction")
        // Line items must come before the header agreement inside the transaction. LineID is
        // 1-based and follows list order, so the third line gets LineID 3.
        document.lines.forEachIndexed { index, line ->
            transaction.appendChild(buildLineItem(doc, line, index + 1, currency, outOfScope))
        }

        /* ApplicableHeaderTradeAgreement */
        val agreement = appendElement(transaction, doc, RAM, "ram:ApplicableHeaderTradeAgreement")
        // The Leitweg-ID wins over the buyer reference, and blank values count as absent. Example:
        // leitwegId "  " and buyerReference "PO-7" give "PO-7". If both are blank, no
        // BuyerReference element is written.
        val buyerReference = document.buyer.leitwegId?.takeIf { it.isNotBlank() }
            ?: document.buyer.buyerReference?.takeIf { it.isNotBlank() }
        if (buyerReference != null) {
            appendElement(agreement, doc, RAM, "ram:BuyerReference", buyerReference)
        }
        agreement.appendChild(buildTradeParty(doc, "ram:SellerTradeParty", document.seller, isSeller = true,
            onlySteuernummer = outOfScope))
        agreement.appendChild(buildTradeParty(doc, "ram:BuyerTradeParty", document.buyer, isSeller = false,
            onlySteuernummer = outOfScope))

        /* ApplicableHeaderTradeDelivery */
        val delivery = appendElement(transaction, doc, RAM, "ram:ApplicableHeaderTradeDelivery")
        // The ship-to party is a copy of the buyer's name and postal address; there is no separate
        // delivery address.
        if (hasIntraCommunity) {
            val shipTo = appendElement(delivery, doc, RAM, "ram:ShipToTradeParty")
            appendElement(shipTo, doc, RAM, "ram:Name", document.buyer.name)
            appendAddress(doc, shipTo, document.buyer.address)
        }
        document.deliveryDate?.let { deliveryDate ->
            val actualDelivery = appendElement(delivery, doc, RAM, "ram:ActualDeliverySupplyChainEvent")
            val occurrence = appendElement(actualDelivery, doc, RAM, "ram:OccurrenceDateTime")
            val dateDelivery = appendElement(occurrence, doc, UDT, "udt:DateTimeString", XmlSupport.toCiiDate(deliveryDate))
            dateDelivery.setAttribute("format", "102")
        }

        /* ApplicableHeaderTradeSettlement */
        val settlement = appendElement(transaction, doc, RAM, "ram:ApplicableHeaderTradeSettlement")
        // The invoice number is reused as the payment reference and is omitted when there is no
        // number.
        document.number?.let { appendElement(settlement, doc, RAM, "ram:PaymentReference", it) }
        appendElement(settlement, doc, RAM, "ram:InvoiceCurrencyCode", currency)

        val terms = document.paymentTerms
        // Payment means are written only when an IBAN exists; a BIC without an IBAN is dropped.
        // Spaces are stripped, so "DE12 3456" becomes "DE123456".
        if (terms?.iban != null) {
            val means = appendElement(settlement, doc, RAM, "ram:SpecifiedTradeSettlementPaymentMeans")
            appendElement(means, doc, RAM, "ram:TypeCode", "58") // SEPA-Überweisung
            val account = appendElement(means, doc, RAM, "ram:PayeePartyCreditorFinancialAccount")
            appendElement(account, doc, RAM, "ram:IBANID", terms.iban!!.replace(" ", ""))
            terms.bic?.let { bic ->
                val institution = appendElement(means, doc, RAM, "ram:PayeeSpecifiedCreditorFinancialInstitution")
                appendElement(institution, doc, RAM, "ram:BICID", bic)
            }
        }

        // Each summary entry yields one ApplicableTradeTax block, in list order. The amounts go
        // through amount() and are written with two decimals.
        for (taxEntry in document.taxSummary) {
            val tax = appendElement(settlement, doc, RAM, "ram:ApplicableTradeTax")
            appendElement(tax, doc, RAM, "ram:CalculatedAmount", amount(taxEntry.vatAmount))
            appendElement(tax, doc, RAM, "ram:TypeCode", "VAT")
            // An entry's own exemption reason takes precedence. Without one, every category except
            // standard and zero-rated gets the fixed fallback text.
            val exemption = taxEntry.exemptionReason ?: fallbackExemptionReason(taxEntry.vatCategory)
            if (exemption != null) appendElement(tax, doc, RAM, "ram:ExemptionReason", exemption)
            appendElement(tax, doc, RAM, "ram:BasisAmount", amount(taxEntry.netBasis))
            appendElement(tax, doc, RAM, "ram:CategoryCode", taxEntry.vatCategory.code)
            taxEntry.exemptionReasonCode?.let { appendElement(tax, doc, RAM, "ram:ExemptionReasonCode", it) }
            // Out-of-scope entries carry no rate element at all, not even a zero rate.
            if (taxEntry.vatCategory != VatCategoryCode.OUT_OF_SCOPE) {
                appendElement(tax, doc, RAM, "ram:RateApplicablePercent", taxEntry.vatRate.percent.toPlainString())
            }
        }

        document.servicePeriod?.let { sp ->
            val period = appendElement(settlement, doc, RAM, "ram:BillingSpecifiedPeriod")
            val start = appendElement(period, doc, RAM, "ram:StartDateTime")
            appendElement(start, doc, UDT, "udt:DateTimeString", XmlSupport.toCiiDate(sp.from)).setAttribute("format", "102")
            val end = appendElement(period, doc, RAM, "ram:EndDateTime")
            appendElement(end, doc, UDT, "udt:DateTimeString", XmlSupport.toCiiDate(sp.to)).setAttribute("format", "102")
        }

        // Document-level allowances are always written with indicator false, so this loop never
        // emits charges. The percent and base amount appear only when set.
        for (allowance in document.allowances) {
            val charge = appendElement(settlement, doc, RAM, "ram:SpecifiedTradeAllowanceCharge")
            appendElement(appendElement(charge, doc, RAM, "ram:ChargeIndicator"), doc, UDT, "udt:Indicator", "false")
            allowance.percent?.let { appendElement(charge, doc, RAM, "ram:CalculationPercent", it.toPlainString()) }
            allowance.baseAmount?.let { appendElement(charge, doc, RAM, "ram:BasisAmount", amount(it)) }
            appendElement(charge, doc, RAM, "ram:ActualAmount", amount(allowance.amount))
            appendElement(charge, doc, RAM, "ram:Reason", allowance.reason)
            val tax = appendElement(charge, doc, RAM, "ram:CategoryTradeTax")
            appendElement(tax, doc, RAM, "ram:TypeCode", "VAT")
            appendElement(tax, doc, RAM, "ram:CategoryCode", allowance.vatCategory.code)
            if (allowance.vatCategory != VatCategoryCode.OUT_OF_SCOPE) {
                appendElement(tax, doc, RAM, "ram:RateApplicablePercent", allowance.vatRate.percent.toPlainString())
            }
        }

        // The document's due date overrides the one in the payment terms. The terms block is
        // written only if there is a description or some due date, so a due date alone is enough
        // to create it.
        val dueDate = document.dueDate ?: terms?.dueDate
        if (terms?.description != null || dueDate != null) {
            val paymentTermsElement = appendElement(settlement, doc, RAM, "ram:SpecifiedTradePaymentTerms")
            terms?.description?.let { appendElement(paymentTermsElement, doc, RAM, "ram:Description", it) }
            dueDate?.let {
                val dueDateTime = appendElement(paymentTermsElement, doc, RAM, "ram:DueDateDateTime")
                appendElement(dueDateTime, doc, UDT, "udt:DateTimeString", XmlSupport.toCiiDate(it)).setAttribute("format", "102")
            }
        }

        val totals = appendElement(settlement, doc, RAM, "ram:SpecifiedTradeSettlementHeaderMonetarySummation")
        appendElement(totals, doc, RAM, "ram:LineTotalAmount", amount(document.totals.lineTotal))
        // AllowanceTotalAmount is skipped when it is zero; the other six totals are always
        // written.
        if (!document.totals.allowanceTotal.isZero) {
            appendElement(totals, doc, RAM, "ram:AllowanceTotalAmount", amount(document.totals.allowanceTotal))
        }
        appendElement(totals, doc, RAM, "ram:TaxBasisTotalAmount", amount(document.totals.taxBasis))
        val taxTotal = appendElement(totals, doc, RAM, "ram:TaxTotalAmount", amount(document.totals.taxTotal))
        // Only the tax total carries a currencyID attribute.
        taxTotal.setAttribute("currencyID", currency)
        appendElement(totals, doc, RAM, "ram:GrandTotalAmount", amount(document.totals.grandTotal))
        appendElement(totals, doc, RAM, "ram:TotalPrepaidAmount", amount(document.totals.prepaid))
        appendElement(totals, doc, RAM, "ram:DuePayableAmount", amount(document.totals.duePayable))

        // A reference to a preceding invoice (for example, the invoice a credit note corrects).
        // Its issue date uses the qdt namespace rather than udt.
        document.precedingInvoiceReference?.let { ref ->
            val reference = appendElement(settlement, doc, RAM, "ram:InvoiceReferencedDocument")
            appendElement(reference, doc, RAM, "ram:IssuerAssignedID", ref.invoiceNumber)
            ref.issueDate?.let {
                val formatted = appendElement(reference, doc, RAM, "ram:FormattedIssueDateTime")
                appendElement(formatted, doc, QDT, "qdt:DateTimeString", XmlSupport.toCiiDate(it)).setAttribute("format", "102")
            }
        }

        return XmlSupport.serialize(doc)
    }

    /**
     * Rounds to two decimals for all monetary amounts in header totals, tax blocks, allowances and
     * line totals. Unit prices and quantities bypass this method and keep their full precision.
     */
    private fun amount(money: Money): String = money.amount.roundedTo(2).toPlainString()

    /**
     * Returns a detached element that the caller must append. The element order here (document
     * line, product, agreement, delivery, settlement) follows the CII line item sequence.
     */
    private fun buildLineItem(doc: Document, line: InvoiceLine, lineNumber: Int,
                              currency: String, outOfScope: Boolean): Element {
        val item = doc.createElementNS(RAM, "ram:IncludedSupplyChainTradeLineItem")

        val associated = appendElement(item, doc, RAM, "ram:AssociatedDocumentLineDocument")
        appendElement(associated, doc, RAM, "ram:LineID", lineNumber.toString())

        val product = appendElement(item, doc, RAM, "ram:SpecifiedTradeProduct")
        appendElement(product, doc, RAM, "ram:Name", line.name)
        line.description?.let { appendElement(product, doc, RAM, "ram:Description", it) }

        val agreement = appendElement(item, doc, RAM, "ram:SpecifiedLineTradeAgreement")
        val netPrice = appendElement(agreement, doc, RAM, "ram:NetPriceProductTradePrice")
        // The net unit price is written unrounded, so a price like 0.1234 keeps all four decimals.
        appendElement(netPrice, doc, RAM, "ram:ChargeAmount", line.unitPrice.amount.toPlainString())

        val delivery = appendElement(item, doc, RAM, "ram:SpecifiedLineTradeDelivery")
        val billedQuantity = appendElement(delivery, doc, RAM, "ram:BilledQuantity", line.quantity.amount.toPlainString())
        billedQuantity.setAttribute("unitCode", line.unitCode)

        val settlement = appendElement(item, doc, RAM, "ram:SpecifiedLineTradeSettlement")
        val tax = appendElement(settlement, doc, RAM, "ram:ApplicableTradeTax")
        appendElement(tax, doc, RAM, "ram:TypeCode", "VAT")
        appendElement(tax, doc, RAM, "ram:CategoryCode", line.vatCategory.code)
        // As at header level, out-of-scope lines omit the rate.
        if (line.vatCategory != VatCategoryCode.OUT_OF_SCOPE) {
            appendElement(tax, doc, RAM, "ram:RateApplicablePercent", line.vatRate.percent.toPlainString())
        }

        // The allowance is written only for a positive amount, so zero or negative values produce
        // nothing. A missing reason defaults to "Rabatt".
        line.lineAllowance?.takeIf { it.isPositive }?.let { allowance ->
            val charge = appendElement(settlement, doc, RAM, "ram:SpecifiedTradeAllowanceCharge")
            appendElement(appendElement(charge, doc, RAM, "ram:ChargeIndicator"), doc, UDT, "udt:Indicator", "false")
            appendElement(charge, doc, RAM, "ram:ActualAmount", amount(allowance))
            appendElement(charge, doc, RAM, "ram:Reason", line.lineAllowanceReason ?: "Rabatt")
        }

        val summation = appendElement(settlement, doc, RAM, "ram:SpecifiedTradeSettlementLineMonetarySummation")
        // The line total is taken as given from line.net, not recomputed from price and quantity.
        appendElement(summation, doc, RAM, "ram:LineTotalAmount", amount(line.net))

        return item
    }

    /**
     * Appended directly under parent. The optional second address line sits between the street and
     * the city, as the sequence requires.
     */
    private fun appendAddress(doc: Document, parent: Element, address: Address) {
        val postal = appendElement(parent, doc, RAM, "ram:PostalTradeAddress")
        appendElement(postal, doc, RAM, "ram:PostcodeCode", address.postalCode)
        appendElement(postal, doc, RAM, "ram:LineOne", address.street)
        address.addressLine2?.let { appendElement(postal, doc, RAM, "ram:LineTwo", it) }
        appendElement(postal, doc, RAM, "ram:CityName", address.city)
        appendElement(postal, doc, RAM, "ram:CountryID", address.countryCode)
    }

    /**
     * Builds a detached party element. Seller and buyer differ only in the tax-number handling,
     * which applies to the seller alone.
     */
    private fun buildTradeParty(doc: Document, elementName: String, party: Party, isSeller: Boolean,
                                onlySteuernummer: Boolean): Element {
        val tradeParty = doc.createElementNS(RAM, elementName)
        // The tax number becomes the party ID only for a seller with no registration ID, and only
        // when either the VAT ID is missing or the invoice is out of scope. Example: a seller with
        // VAT ID, tax number and no registration ID gets this ID only when outOfScope is true.
        if (isSeller && (party.vatId == null || onlySteuernummer) && party.registrationId == null && party.taxNumber != null) {
            appendElement(tradeParty, doc, RAM, "ram:ID", party.taxNumber)
        }
        appendElement(tradeParty, doc, RAM, "ram:Name", party.name)
        party.registrationId?.let {
            val legalOrg = appendElement(tradeParty, doc, RAM, "ram:SpecifiedLegalOrganization")
            appendElement(legalOrg, doc, RAM, "ram:ID", it)
        }
        // A DefinedTradeContact is created only if at least one of name, phone or email is
        // present, which avoids an empty element.
        party.contact?.let { contact ->
            if (contact.name != null || contact.phone != null || contact.email != null) {
                val definedContact = appendElement(tradeParty, doc, RAM, "ram:DefinedTradeContact")
                contact.name?.let { appendElement(definedContact, doc, RAM, "ram:PersonName", it) }
                contact.phone?.let {
                    val phone = appendElement(definedContact, doc, RAM, "ram:TelephoneUniversalCommunication")
                    appendElement(phone, doc, RAM, "ram:CompleteNumber", it)
                }
                contact.email?.let {
                    val email = appendElement(definedContact, doc, RAM, "ram:EmailURIUniversalCommunication")
                    appendElement(email, doc, RAM, "ram:URIID", it)
                }
            }
        }
        appendAddress(doc, tradeParty, party.address)
        (party.email ?: party.contact?.email)?.let {
            val uri = appendElement(tradeParty, doc, RAM, "ram:URIUniversalCommunication")
            appendElement(uri, doc, RAM, "ram:URIID", it).setAttribute("schemeID", "EM")
        }
        // The VAT registration and the seller's tax-number registration (below) exclude each other
        // through the shared condition. Example: vatId set and outOfScope false gives scheme VA
        // only; outOfScope true gives scheme FC only.
        if (party.vatId != null && !onlySteuernummer) {
            val registration = appendElement(tradeParty, doc, RAM, "ram:SpecifiedTaxRegistration")
            appendElement(registration, doc, RAM, "ram:ID", party.vatId).setAttribute("schemeID", "VA")
        }
        if (isSeller && party.taxNumber != null && (party.vatId == null || onlySteuernummer)) {
            val registration = appendElement(tradeParty, doc, RAM, "ram:SpecifiedTaxRegistration")
            appendElement(registration, doc, RAM, "ram:ID", party.taxNumber).setAttribute("schemeID", "FC")
        }
        return tradeParty
    }

    /**
     * Only consulted when a tax entry has no exemption reason of its own.
     */
    private fun fallbackExemptionReason(category: VatCategoryCode): String? = when (category) {
        VatCategoryCode.STANDARD, VatCategoryCode.ZERO_RATED -> null
        else -> "Nicht steuerbarer Umsatz"
    }
}
