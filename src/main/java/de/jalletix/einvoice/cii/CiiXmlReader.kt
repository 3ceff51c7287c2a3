/*
 * Turns a parsed DOM of a UN/CEFACT Cross Industry Invoice into an InvoiceDocument. read checks
 * the root, then walks ExchangedDocument and SupplyChainTradeTransaction with its agreement,
 * delivery and settlement groups. parseParty, parseLine and parseTaxSummaryEntry build the nested
 * objects from those groups. The currency is resolved once in read and passed to every helper that
 * builds Money. Required groups, the issue date or an unknown currency make the result null, while
 * absent optional values become null, empty strings, zero or default codes through money and
 * category.
 */
package de.jalletix.einvoice.cii

import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.einvoice.XmlSupport
import de.jalletix.einvoice.XmlSupport.child
import de.jalletix.einvoice.XmlSupport.children
import de.jalletix.einvoice.XmlSupport.textOf
import de.jalletix.model.invoice.Address
import de.jalletix.model.invoice.DocumentAllowance
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.InvoiceTaxSummaryEntry
import de.jalletix.model.invoice.InvoiceTotals
import de.jalletix.model.invoice.InvoiceTypeCode
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PartyContact
import de.jalletix.model.invoice.PaymentTerms
import de.jalletix.model.invoice.PrecedingInvoiceReference
import de.jalletix.model.invoice.ServicePeriod
import de.jalletix.model.invoice.VatCategoryCode
import kotlinx.datetime.LocalDate
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.util.UUID

/**
 * DOM-based parser for an UN/CEFACT Cross Industry Invoice XML document.
 *
 * Returns `null` when the root element is not a CII invoice or a required
 * group is missing.
 */
object CiiXmlReader {

    /**
     * Namespace for almost every child lookup. The root, ExchangedDocument and
     * SupplyChainTradeTransaction use the CrossIndustryInvoice namespace instead, and date strings
     * use the UnqualifiedDataType or QualifiedDataType namespaces.
     */
    private const val RAM = "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100"

    /**
     * Checks required elements in document order and returns null at the first one that is
     * missing. Optional parts are read with safe calls and defaults, so their absence never stops
     * the parse.
     */
    fun read(doc: Document): InvoiceDocument? {
        // A DOM with no root element yields null.
        val root = doc.documentElement ?: return null
        // Both namespace and local name must match. A DOM built without namespace awareness has
        // null namespaceURI and localName, so it is rejected here.
        if (root.namespaceURI != "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100" ||
            root.localName != "CrossIndustryInvoice"
        ) {
            return null
        }

        val exchangedDoc = root.child("ExchangedDocument", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100")
            ?: return null

        // A blank ID counts as no number, which makes the id at the end random.
        val number = exchangedDoc.textOf("ID", RAM)
            ?.takeIf { it.isNotBlank() }
        // A missing or non-numeric TypeCode becomes the commercial invoice code. For example,
        // "abc" gives null from toIntOrNull and falls back to it.
        val typeCodeInt = exchangedDoc.textOf("TypeCode", RAM)
            ?.toIntOrNull()
            ?: InvoiceTypeCode.COMMERCIAL_INVOICE.untdid1001Code
        // A numeric code that matches no InvoiceTypeCode entry also falls back to
        // COMMERCIAL_INVOICE rather than failing.
        val typeCode = InvoiceTypeCode.entries.firstOrNull { it.untdid1001Code == typeCodeInt }
            ?: InvoiceTypeCode.COMMERCIAL_INVOICE

        // The issue date is required. A missing IssueDateTime or DateTimeString returns null for
        // the whole document.
        val issueDateText = exchangedDoc.child("IssueDateTime", RAM)
            ?.let { it.child("DateTimeString", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100")?.textContent }
            ?: return null
        val issueDate = XmlSupport.parseCiiDate(issueDateText)

        // Notes without a Content child are dropped, and the rest keep their document order.
        val notes = exchangedDoc.children("IncludedNote", RAM)
            .mapNotNull { it.textOf("Content", RAM) }

        val transaction = root.child("SupplyChainTradeTransaction", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100")
            ?: return null

        // -- Header trade agreement ------------------------------------
        val agreement = transaction.child("ApplicableHeaderTradeAgreement", RAM)
            ?: return null
        // Read from the agreement group but attached only to the buyer party.
        val buyerReference = agreement.textOf("BuyerReference", RAM)
        val sellerEl = agreement.child("SellerTradeParty", RAM) ?: return null
        val buyerEl = agreement.child("BuyerTradeParty", RAM) ?: return null
        // The seller gets null, so its Party.buyerReference is always null.
        val seller = parseParty(sellerEl, buyerReferenceFor = null)
        val buyer = parseParty(buyerEl, buyerReferenceFor = buyerReference)

        // -- Header delivery -------------------------------------------
        val deliveryDate = transaction.child("ApplicableHeaderTradeDelivery", RAM)
            ?.child("ActualDeliverySupplyChainEvent", RAM)
            ?.child("OccurrenceDateTime", RAM)
            ?.child("DateTimeString", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100")
            ?.textContent
            ?.let { XmlSupport.parseCiiDate(it) }

        // -- Header trade settlement ------------------------------------
        val settlement = transaction.child("ApplicableHeaderTradeSettlement", RAM)
            ?: return null
        // The lookup below is an exact string equality against isoCode, so the text must equal an
        // entry's isoCode as written.
        val currencyCode = settlement.textOf("InvoiceCurrencyCode", RAM)
            ?: "EUR"
        // The code must match a CurrencyCode entry. If it does not, the whole document yields
        // null. A missing InvoiceCurrencyCode falls back to "EUR".
        val currency = CurrencyCode.entries.firstOrNull { it.isoCode == currencyCode }
            ?: return null

        // -- Lines -----------------------------------------------------
        val lines = transaction.children("IncludedSupplyChainTradeLineItem", RAM)
            .map { parseLine(it, currency) }

        // -- Payment means (IBAN, BIC) ---------------------------------
        val paymentMeans = settlement.child("SpecifiedTradeSettlementPaymentMeans", RAM)
        // IBAN and BIC are each null when the payment means, the account or institution element,
        // or the id is absent. They are used only to build PaymentTerms below.
        val iban = paymentMeans?.child("PayeePartyCreditorFinancialAccount", RAM)
            ?.textOf("IBANID", RAM)
        val bic = paymentMeans?.child("PayeeSpecifiedCreditorFinancialInstitution", RAM)
            ?.textOf("BICID", RAM)

        // -- Tax summary -----------------------------------------------
        val taxSummary = settlement.children("ApplicableTradeTax", RAM)
            .map { parseTaxSummaryEntry(it, currency) }

        // -- Billing period --------------------------------------------
        val servicePeriod = settlement.child("BillingSpecifiedPeriod", RAM)
            ?.let { period ->
                val start = period.child("StartDateTime", RAM)
                    ?.child("DateTimeString", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100")
                    ?.textContent
                    ?.let { XmlSupport.parseCiiDate(it) }
                // Start and end are parsed independently from the same nested path.
                val end = period.child("EndDateTime", RAM)
                    ?.child("DateTimeString", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100")
                    ?.textContent
                    ?.let { XmlSupport.parseCiiDate(it) }
                // A period is kept only when both dates are present. A start without an end gives
                // no ServicePeriod at all.
                if (start != null && end != null) {
                    ServicePeriod(start, end)
                } else {
                    null
                }
            }

        // -- Document-level allowances (skip document charges) ---------
        val allowances = settlement.children("SpecifiedTradeAllowanceCharge", RAM)
            .filter { allowance ->
                val indicator = allowance.child("ChargeIndicator", RAM)
                    ?.textOf("Indicator", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100")
                // Only the exact text "false" counts as an allowance. "true" (charges), a missing
                // indicator or any other spelling such as "0" drops the element.
                indicator == "false"
            }
            .map { allowance ->
                val tax = allowance.child("CategoryTradeTax", RAM)
                // Defaults for each allowance: a missing amount becomes zero through money, a
                // missing category goes through category, a missing rate becomes 0, a missing
                // reason becomes "", and percent and base amount stay null.
                DocumentAllowance(
                    amount = money(allowance.textOf("ActualAmount", RAM), currency),
                    vatCategory = category(tax?.textOf("CategoryCode", RAM)),
                    vatRate = VatRate.of(
                        Decimal.parsePlain(tax?.textOf("RateApplicablePercent", RAM) ?: "0"),
                    ),
                    reason = allowance.textOf("Reason", RAM) ?: "",
                    percent = allowance.textOf("CalculationPercent", RAM)
                        ?.let { Decimal.parsePlain(it) },
                    baseAmount = allowance.textOf("BasisAmount", RAM)
                        ?.let { money(it, currency) },
                )
            }

        // -- Payment terms ---------------------------------------------
        val paymentTermsEl = settlement.child("SpecifiedTradePaymentTerms", RAM)
        // The Description text becomes PaymentTerms.description.
        val paymentTermsText = paymentTermsEl?.textOf("Description", RAM)
        // The due date feeds both PaymentTerms and the top-level InvoiceDocument.dueDate.
        val dueDate = paymentTermsEl?.child("DueDateDateTime", RAM)
            ?.child("DateTimeString", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100")
            ?.textContent
            ?.let { XmlSupport.parseCiiDate(it) }
        // PaymentTerms exists when any of the four values is present. For example, only an IBAN
        // gives PaymentTerms with description, dueDate and bic set to null.
        val paymentTerms = if (paymentTermsText == null && dueDate == null && iban == null && bic == null) {
            null
        } else {
            PaymentTerms(
                description = paymentTermsText,
                dueDate = dueDate,
                iban = iban,
                bic = bic,
            )
        }

        // -- Monetary summation ----------------------------------------
        val summationEl = settlement.child("SpecifiedTradeSettlementHeaderMonetarySummation", RAM)
            ?: return null
        // The summation element is required, but each missing amount becomes zero through money.
        // An absent TotalPrepaidAmount therefore reads as 0, not null.
        val totals = InvoiceTotals(
            lineTotal = money(summationEl.textOf("LineTotalAmount", RAM), currency),
            taxBasis = money(summationEl.textOf("TaxBasisTotalAmount", RAM), currency),
            taxTotal = money(summationEl.textOf("TaxTotalAmount", RAM), currency),
            grandTotal = money(summationEl.textOf("GrandTotalAmount", RAM), currency),
            prepaid = money(summationEl.textOf("TotalPrepaidAmount", RAM), currency),
            duePayable = money(summationEl.textOf("DuePayableAmount", RAM), currency),
            allowanceTotal = money(summationEl.textOf("AllowanceTotalAmount", RAM), currency),
        )

        // -- Preceding invoice reference -------------------------------
        val preceding = settlement.child("InvoiceReferencedDocument", RAM)
            ?.let { ref ->
                val id = ref.textOf("IssuerAssignedID", RAM) ?: return@let null
                // This date uses the QualifiedDataType namespace, unlike the other dates. A
                // reference without IssuerAssignedID is dropped entirely, while the date may be
                // null.
                val date = ref.child("FormattedIssueDateTime", RAM)
                    ?.child("DateTimeString", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100")
                    ?.textContent
                    ?.let { XmlSupport.parseCiiDate(it) }
                // Holds the id and a possibly null date.
                PrecedingInvoiceReference(id, date)
            }

        // The id is derived from the number, so "R-1" becomes "parsed-R-1". Without a number a
        // random UUID is used, so two reads of the same XML give different ids.
        val invoiceId = number?.let { "parsed-$it" } ?: "parsed-${UUID.randomUUID()}"

        return InvoiceDocument(
            id = invoiceId,
            typeCode = typeCode,
            number = number,
            issueDate = issueDate,
            servicePeriod = servicePeriod,
            dueDate = dueDate,
            seller = seller,
            buyer = buyer,
            paymentTerms = paymentTerms,
            lines = lines,
            taxSummary = taxSummary,
            totals = totals,
            notes = notes,
            currency = currency,
            precedingInvoiceReference = preceding,
            deliveryDate = deliveryDate,
            allowances = allowances,
        )
    }

    // -- Helpers -------------------------------------------------------

    private fun money(raw: String?, currency: CurrencyCode = CurrencyCode.EUR): Money = when (raw) {
        // Absent text becomes zero in the given currency. Every caller in this object passes the
        // invoice currency, so the EUR default is not used here.
        null -> Money.of(Decimal.parsePlain("0"), currency)
        else -> Money.of(Decimal.parsePlain(raw), currency)
    }

    /**
     * Used for every VAT category in headers, lines, allowances and tax summaries.
     */
    private fun category(raw: String?): VatCategoryCode {
        // A missing code is looked up as "S".
        val code = raw ?: "S"
        // Any code without a matching VatCategoryCode entry falls back to STANDARD instead of
        // failing.
        return VatCategoryCode.entries.firstOrNull { it.code == code }
            ?: VatCategoryCode.STANDARD
    }

    /**
     * Builds a Party from a seller or buyer element. buyerReferenceFor is copied onto the party
     * only when it is not blank.
     */
    private fun parseParty(el: Element, buyerReferenceFor: String?): Party {
        // A missing name becomes "".
        val name = el.textOf("Name", RAM) ?: ""
        // Without PostalTradeAddress every address field is "", except addressLine2, which is
        // null.
        val addrEl = el.child("PostalTradeAddress", RAM)
        // Missing address parts become "", except LineTwo, which stays null.
        val address = Address(
            street = addrEl?.textOf("LineOne", RAM) ?: "",
            postalCode = addrEl?.textOf("PostcodeCode", RAM) ?: "",
            city = addrEl?.textOf("CityName", RAM) ?: "",
            countryCode = addrEl?.textOf("CountryID", RAM) ?: "",
            addressLine2 = addrEl?.textOf("LineTwo", RAM),
        )
        // Collects the ID child of each tax registration, skipping registrations that have none.
        val taxRegs = el.children("SpecifiedTaxRegistration", RAM)
            .mapNotNull { it.child("ID", RAM) }
        // getAttribute returns "" when schemeID is absent, so IDs without a scheme match neither
        // filter. The first "VA" ID becomes vatId and the first "FC" ID becomes taxNumber, both
        // trimmed.
        val vatId = taxRegs.firstOrNull { it.getAttribute("schemeID") == "VA" }?.textContent?.trim()
        // Only the first "FC" entry is used, and any later ones are ignored.
        val taxNumber = taxRegs.firstOrNull { it.getAttribute("schemeID") == "FC" }?.textContent?.trim()
        val contactEl = el.child("DefinedTradeContact", RAM)
        // The contact is null without DefinedTradeContact. Otherwise name, phone and email are
        // each null when their element is absent.
        val contact = contactEl?.let {
            PartyContact(
                name = it.textOf("PersonName", RAM),
                phone = it.child("TelephoneUniversalCommunication", RAM)
                    ?.textOf("CompleteNumber", RAM),
                email = it.child("EmailURIUniversalCommunication", RAM)
                    ?.textOf("URIID", RAM),
            )
        }
        // The legal organization ID is stored as registrationId.
        val specifiedLegalOrg = el.child("SpecifiedLegalOrganization", RAM)
        val commercialRegister = specifiedLegalOrg?.textOf("ID", RAM)
        val uriEl = el.child("URIUniversalCommunication", RAM)
        // The party's URIID is stored in Party.email, separately from the contact's email.
        val electronicAddress = uriEl?.textOf("URIID", RAM)

        // A blank buyer reference becomes null.
        return Party(
            name = name,
            address = address,
            vatId = vatId,
            taxNumber = taxNumber,
            buyerReference = buyerReferenceFor?.takeIf { it.isNotBlank() },
            contact = contact,
            email = electronicAddress,
            registrationId = commercialRegister,
        )
    }

    /**
     * Reads one trade line item. The net amount is taken from the document's LineTotalAmount, not
     * computed from quantity and price, and each missing number defaults to "0".
     */
    private fun parseLine(el: Element, currency: CurrencyCode): InvoiceLine {
        val lineDoc = el.child("AssociatedDocumentLineDocument", RAM)
        // Lines without a LineID all get "0", so ids may repeat.
        val lineId = lineDoc?.textOf("LineID", RAM) ?: "0"
        val product = el.child("SpecifiedTradeProduct", RAM)
        val name = product?.textOf("Name", RAM) ?: ""
        val description = product?.textOf("Description", RAM)

        val lineTradeAgreement = el.child("SpecifiedLineTradeAgreement", RAM)
        // A missing net price element or ChargeAmount gives a unit price of 0.
        val unitPriceStr = lineTradeAgreement
            ?.child("NetPriceProductTradePrice", RAM)
            ?.textOf("ChargeAmount", RAM)
            ?: "0"

        val delivery = el.child("SpecifiedLineTradeDelivery", RAM)
        val qtyEl = delivery?.child("BilledQuantity", RAM)
        // Quantity text is trimmed before parsing. The unit code is "" both when BilledQuantity is
        // absent and when it has no unitCode attribute.
        val quantityStr = qtyEl?.textContent?.trim() ?: "0"
        val unitCode = qtyEl?.getAttribute("unitCode") ?: ""

        val lineSettlement = el.child("SpecifiedLineTradeSettlement", RAM)
        // The line tax comes from the ApplicableTradeTax element that child returns. Its category
        // goes through category, and its rate defaults to "0".
        val tax = lineSettlement?.child("ApplicableTradeTax", RAM)
        val vatCategory = category(tax?.textOf("CategoryCode", RAM))
        val vatRatePercent = tax?.textOf("RateApplicablePercent", RAM) ?: "0"
        // A missing line summation or LineTotalAmount gives a net of 0.
        val netAmountStr = lineSettlement
            ?.child("SpecifiedTradeSettlementLineMonetarySummation", RAM)
            ?.textOf("LineTotalAmount", RAM)
            ?: "0"

        // Line-level allowance (optional)
        val lineAllowance = lineSettlement?.children("SpecifiedTradeAllowanceCharge", RAM)
            ?.firstOrNull { a ->
                a.child("ChargeIndicator", RAM)
                    ?.textOf("Indicator", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100") == "false"
            }

        // Only the first line allowance with indicator "false" is kept, and line charges are not
        // carried over. Its amount is null when absent, unlike the zero default of money.
        return InvoiceLine(
            id = lineId,
            name = name,
            description = description,
            quantity = Quantity.of(Decimal.parsePlain(quantityStr)),
            unitCode = unitCode,
            unitPrice = UnitPrice.of(Decimal.parsePlain(unitPriceStr)),
            net = Money.of(Decimal.parsePlain(netAmountStr), currency),
            vatCategory = vatCategory,
            vatRate = VatRate.of(Decimal.parsePlain(vatRatePercent)),
            lineAllowance = lineAllowance?.textOf("ActualAmount", RAM)
                ?.let { Money.of(Decimal.parsePlain(it), currency) },
            lineAllowanceReason = lineAllowance?.textOf("Reason", RAM),
        )
    }

    /**
     * Called once per ApplicableTradeTax in the settlement. A missing basis or calculated amount
     * becomes zero, a missing rate becomes 0, and the exemption fields stay null.
     */
    private fun parseTaxSummaryEntry(el: Element, currency: CurrencyCode): InvoiceTaxSummaryEntry =
        InvoiceTaxSummaryEntry(
            vatCategory = category(el.textOf("CategoryCode", RAM)),
            vatRate = VatRate.of(Decimal.parsePlain(el.textOf("RateApplicablePercent", RAM) ?: "0")),
            netBasis = money(el.textOf("BasisAmount", RAM), currency),
            vatAmount = money(el.textOf("CalculatedAmount", RAM), currency),
            exemptionReason = el.textOf("ExemptionReason", RAM),
            exemptionReasonCode = el.textOf("ExemptionReasonCode", RAM),
        )
}
