/*
 * Turns a parsed UBL Invoice or CreditNote DOM into an InvoiceDocument, or returns null when the
 * input cannot be mapped. read checks the root element, then gathers header fields, both parties,
 * payment data, document allowances, the tax summary and the monetary totals, and maps each line
 * element through parseLine. parseParty, parseLine and parseTaxSummaryEntry each handle one
 * sub-element and share the money and category helpers for their defaults. read resolves the
 * document currency once and passes it down, so every Money built here carries it. Missing numeric
 * text becomes "0" instead of failing the read.
 */
package de.jalletix.einvoice.ubl

import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.einvoice.XmlSupport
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

import java.util.UUID

import kotlinx.datetime.LocalDate

import org.w3c.dom.Document
import org.w3c.dom.Element

internal object UblXmlReader {

    /**
     * CBC is passed for leaf values such as IDs, dates and amounts, and CAC for nested groups such
     * as parties and totals; pairing a tag with the wrong namespace makes the lookup come back
     * empty.
     */
    private const val CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2"
    private const val CAC = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2"

    /**
     * Parses a UBL Invoice or CreditNote document; returns null when the root is neither
     * or a required part (issue date, parties, tax total, monetary total) is missing.
     */
    fun read(doc: Document): InvoiceDocument? {
        // An empty Document has no document element, so read returns null.
        val root = doc.documentElement ?: return null
        // Both the namespace URI and the local name must match. A DOM built without namespace
        // awareness leaves namespaceURI null, so neither test passes and read returns null.
        val isCreditNote = root.namespaceURI == "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2" &&
            root.localName == "CreditNote"
        val isInvoice = root.namespaceURI == "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2" &&
            root.localName == "Invoice"
        if (!isCreditNote && !isInvoice) return null

        // A blank ID counts as missing, which later makes the id fall back to a random UUID.
        val number = XmlSupport.textOf(root, "ID", CBC)?.takeIf(String::isNotBlank)
        // IssueDate is the only header date whose absence rejects the whole document; DueDate and
        // the period dates are optional.
        val issueDateText = XmlSupport.textOf(root, "IssueDate", CBC) ?: return null
        val issueDate = XmlSupport.parseIsoDate(issueDateText)
        val dueDate = XmlSupport.textOf(root, "DueDate", CBC)?.let(XmlSupport::parseIsoDate)
        val typeTag = if (isCreditNote) "CreditNoteTypeCode" else "InvoiceTypeCode"
        // A missing or non-integer type code falls back to the CREDIT_NOTE or COMMERCIAL_INVOICE
        // code, chosen by the root kind.
        val typeCode = XmlSupport.textOf(root, typeTag, CBC)?.toIntOrNull()
            ?: if (isCreditNote) InvoiceTypeCode.CREDIT_NOTE.untdid1001Code
            else InvoiceTypeCode.COMMERCIAL_INVOICE.untdid1001Code
        // A numeric code that matches no entry becomes COMMERCIAL_INVOICE, even in a CreditNote;
        // for example, 999 in a CreditNote yields COMMERCIAL_INVOICE.
        val invoiceTypeCode = InvoiceTypeCode.entries.firstOrNull { it.untdid1001Code == typeCode }
            ?: InvoiceTypeCode.COMMERCIAL_INVOICE
        // Every Note is trimmed and kept. mapNotNull drops only null text, so a blank note stays
        // as an empty string.
        val notes = XmlSupport.children(root, "Note", CBC)
            .mapNotNull { it.textContent?.trim() }
        // A missing DocumentCurrencyCode means EUR. A code that matches no CurrencyCode entry
        // makes the whole document yield null. Every Money in the result uses this currency.
        val currency = (XmlSupport.textOf(root, "DocumentCurrencyCode", CBC) ?: "EUR")
            .let { code -> CurrencyCode.entries.firstOrNull { it.isoCode == code } }
            ?: return null
        // BuyerReference is passed to the buyer's parseParty call only, and that call drops it
        // when it is blank.
        val reference = XmlSupport.textOf(root, "BuyerReference", CBC)

        // Both parties are required. A missing AccountingSupplierParty, or one without a Party
        // child, makes read return null.
        val seller = XmlSupport.child(root, "AccountingSupplierParty", CAC)
            ?.let { XmlSupport.child(it, "Party", CAC) }
            ?.let { parseParty(it, null) }
            ?: return null
        val buyer = XmlSupport.child(root, "AccountingCustomerParty", CAC)
            ?.let { XmlSupport.child(it, "Party", CAC) }
            ?.let { parseParty(it, reference) }
            ?: return null

        val servicePeriod = XmlSupport.child(root, "InvoicePeriod", CAC)?.let {
            val start = XmlSupport.textOf(it, "StartDate", CBC)?.let(XmlSupport::parseIsoDate)
            val endDate = XmlSupport.textOf(it, "EndDate", CBC)?.let(XmlSupport::parseIsoDate)
            // A period needs both dates; a StartDate without an EndDate, or the reverse, is
            // dropped.
            if (start != null && endDate != null) ServicePeriod(start, endDate) else null
        }

        val preceding = XmlSupport.child(root, "BillingReference", CAC)
            ?.let { XmlSupport.child(it, "InvoiceDocumentReference", CAC) }
            ?.let { ref ->
                val refId = XmlSupport.textOf(ref, "ID", CBC) ?: return@let null
                val refDate = XmlSupport.textOf(ref, "IssueDate", CBC)?.let(XmlSupport::parseIsoDate)
                PrecedingInvoiceReference(refId, refDate)
            }

        val deliveryDate = XmlSupport.child(root, "Delivery", CAC)
            ?.let { XmlSupport.textOf(it, "ActualDeliveryDate", CBC) }
            ?.let(XmlSupport::parseIsoDate)

        val paymentMeans = XmlSupport.child(root, "PaymentMeans", CAC)
        val account = paymentMeans?.let { XmlSupport.child(it, "PayeeFinancialAccount", CAC) }
        // The IBAN comes from the account's own ID and the BIC from its FinancialInstitutionBranch
        // ID.
        val iban = account?.let { XmlSupport.textOf(it, "ID", CBC) }
        val bic = account
            ?.let { XmlSupport.child(it, "FinancialInstitutionBranch", CAC) }
            ?.let { XmlSupport.textOf(it, "ID", CBC) }
        val termsNote = XmlSupport.child(root, "PaymentTerms", CAC)
            ?.let { XmlSupport.textOf(it, "Note", CBC) }
        // The header DueDate counts here too, so a document whose only payment detail is a DueDate
        // still gets a PaymentTerms.
        val paymentTerms = if (iban != null || bic != null || termsNote != null || dueDate != null) {
            PaymentTerms(description = termsNote, dueDate = dueDate, iban = iban, bic = bic)
        } else null

        val documentAllowances = XmlSupport.children(root, "AllowanceCharge", CAC)
            .filter { XmlSupport.textOf(it, "ChargeIndicator", CBC) == "false" }
            .map {
                val taxCategory = XmlSupport.child(it, "TaxCategory", CAC)
                val amount = money(XmlSupport.textOf(it, "Amount", CBC), currency)
                // A missing TaxCategory or ID maps to category "S" through category, and a missing
                // Percent parses as rate 0.
                val code = category(taxCategory?.let { tc -> XmlSupport.textOf(tc, "ID", CBC) })
                val rate = VatRate.of(Decimal.parsePlain(taxCategory?.let { tc -> XmlSupport.textOf(tc, "Percent", CBC) } ?: "0"))
                val reason = XmlSupport.textOf(it, "AllowanceChargeReason", CBC).orEmpty()
                // MultiplierFactorNumeric is stored as the percent exactly as written; "10" stays
                // 10 and is not divided by 100.
                val baseFactor = XmlSupport.textOf(it, "MultiplierFactorNumeric", CBC)
                    ?.let(Decimal::parsePlain)
                val baseAmount = XmlSupport.textOf(it, "BaseAmount", CBC)
                    ?.let { value -> money(value, currency) }
                DocumentAllowance(
                    amount = amount,
                    vatCategory = code,
                    vatRate = rate,
                    reason = reason,
                    percent = baseFactor,
                    baseAmount = baseAmount,
                )
            }

        // The TaxTotal element is required, but a missing TaxAmount inside it reads as zero. The
        // summary rows come from its TaxSubtotal children.
        val totals = XmlSupport.child(root, "TaxTotal", CAC) ?: return null
        val taxTotal = XmlSupport.textOf(totals, "TaxAmount", CBC) ?: "0"
        val summary = XmlSupport.children(totals, "TaxSubtotal", CAC).map { parseTaxSummaryEntry(it, currency) }

        // LegalMonetaryTotal is required. Each missing amount inside it becomes zero in the
        // document currency, so an absent PrepaidAmount reads as nothing prepaid.
        val totalsBlock = XmlSupport.child(root, "LegalMonetaryTotal", CAC) ?: return null
        val invoiceTotals = InvoiceTotals(
            lineTotal = money(XmlSupport.textOf(totalsBlock, "LineExtensionAmount", CBC), currency),
            taxBasis = money(XmlSupport.textOf(totalsBlock, "TaxExclusiveAmount", CBC), currency),
            taxTotal = money(taxTotal, currency),
            grandTotal = money(XmlSupport.textOf(totalsBlock, "TaxInclusiveAmount", CBC), currency),
            prepaid = money(XmlSupport.textOf(totalsBlock, "PrepaidAmount", CBC), currency),
            duePayable = money(XmlSupport.textOf(totalsBlock, "PayableAmount", CBC), currency),
            allowanceTotal = money(
                XmlSupport.textOf(totalsBlock, "AllowanceTotalAmount", CBC),
                currency,
            ),
        )

        // The line tag follows the root kind. InvoiceLine elements under a CreditNote root are not
        // read.
        val lines = XmlSupport.children(
            root,
            if (isCreditNote) "CreditNoteLine" else "InvoiceLine",
            CAC,
        ).map { parseLine(it, issuedCurrency = currency, isCreditNote = isCreditNote) }

        // A number "INV-7" gives id "parsed-INV-7". Without a number, a random UUID is used, so
        // two reads of the same document produce different ids.
        val id = number?.let { "parsed-$it" } ?: "parsed-${UUID.randomUUID()}"
        return InvoiceDocument(
            id = id,
            typeCode = invoiceTypeCode,
            number = number,
            issueDate = issueDate,
            servicePeriod = servicePeriod,
            dueDate = dueDate,
            seller = seller,
            buyer = buyer,
            paymentTerms = paymentTerms,
            lines = lines,
            taxSummary = summary,
            totals = invoiceTotals,
            notes = notes,
            currency = currency,
            precedingInvoiceReference = preceding,
            deliveryDate = deliveryDate,
            allowances = documentAllowances,
        )
    }

    /**
     * Null text becomes "0", so an absent amount is a zero Money rather than an error.
     */
    private fun money(text: String?, currency: CurrencyCode = CurrencyCode.EUR): Money =
        Money.of(Decimal.parsePlain(text ?: "0"), currency)

    /**
     * A null code is looked up as "S", and any code that matches no entry falls back to STANDARD.
     */
    private fun category(code: String?): VatCategoryCode =
        VatCategoryCode.entries.firstOrNull { it.code == (code ?: "S") } ?: VatCategoryCode.STANDARD

    /**
     * Missing name and address parts become empty strings, while optional fields such as
     * addressLine2, the contact and the IDs stay null.
     */
    private fun parseParty(el: Element, buyerReference: String?): Party {
        val name = XmlSupport.child(el, "PartyLegalEntity", CAC)
            ?.let { XmlSupport.textOf(it, "RegistrationName", CBC) }.orEmpty()
        val addressEl = XmlSupport.child(el, "PostalAddress", CAC)
        val street = addressEl?.let { XmlSupport.textOf(it, "StreetName", CBC) }.orEmpty()
        val postalCode = addressEl?.let { XmlSupport.textOf(it, "PostalZone", CBC) }.orEmpty()
        val city = addressEl?.let { XmlSupport.textOf(it, "CityName", CBC) }.orEmpty()
        val country = addressEl?.let { XmlSupport.child(it, "Country", CAC) }
            ?.let { XmlSupport.textOf(it, "IdentificationCode", CBC) }.orEmpty()
        val address = Address(
            street = street,
            postalCode = postalCode,
            city = city,
            countryCode = country,
            addressLine2 = addressEl?.let { XmlSupport.textOf(it, "AdditionalStreetName", CBC) },
        )
        // Each PartyTaxScheme becomes a (scheme ID, CompanyID) pair. vatId takes the first pair
        // whose scheme is "VAT", and taxNumber takes the first other pair, including one whose
        // scheme ID is missing, since null differs from "VAT".
        val taxSchemes = XmlSupport.children(el, "PartyTaxScheme", CAC).map {
            val id = XmlSupport.child(it, "TaxScheme", CAC)?.let { scheme -> XmlSupport.textOf(scheme, "ID", CBC) }
            id to XmlSupport.textOf(it, "CompanyID", CBC)
        }
        val contactEl = XmlSupport.child(el, "Contact", CAC)
        return Party(
            name = name,
            address = address,
            vatId = taxSchemes.firstOrNull { it.first == "VAT" }?.second,
            taxNumber = taxSchemes.firstOrNull { it.first != "VAT" }?.second,
            contact = contactEl?.let {
                PartyContact(
                    name = XmlSupport.textOf(it, "Name", CBC),
                    phone = XmlSupport.textOf(it, "Telephone", CBC),
                    email = XmlSupport.textOf(it, "ElectronicMail", CBC),
                )
            },
            email = XmlSupport.textOf(el, "EndpointID", CBC),
            buyerReference = buyerReference?.takeIf(String::isNotBlank),
            registrationId =
                XmlSupport.child(el, "PartyLegalEntity", CAC)?.let { XmlSupport.textOf(it, "CompanyID", CBC) },
        )
    }

    /**
     * Builds one InvoiceLine. Missing quantity, net, price and VAT percent text all parse as "0"
     * in issuedCurrency.
     */
    private fun parseLine(el: Element, issuedCurrency: CurrencyCode, isCreditNote: Boolean): InvoiceLine {
        // A line without an ID gets "0", so several such lines share that id.
        val lineId = XmlSupport.textOf(el, "ID", CBC) ?: "0"
        // A CreditNote line carries CreditedQuantity instead of InvoicedQuantity, and the other
        // tag is not read.
        val quantityQualifiedTag = if (isCreditNote) "CreditedQuantity" else "InvoicedQuantity"
        val qtyEl = XmlSupport.child(el, quantityQualifiedTag, CBC)
        val quantityText = qtyEl?.textContent?.trim() ?: "0"
        // DOM getAttribute returns an empty string for an absent attribute, and orEmpty covers a
        // missing quantity element, so unitCode is never null.
        val unitCode = qtyEl?.getAttribute("unitCode").orEmpty()
        val netText = XmlSupport.textOf(el, "LineExtensionAmount", CBC) ?: "0"
        // Only the first allowance with ChargeIndicator "false" is used. Later allowances and all
        // charges on the line are ignored.
        val allowanceEl = XmlSupport.children(el, "AllowanceCharge", CAC)
            .firstOrNull { XmlSupport.textOf(it, "ChargeIndicator", CBC) == "false" }
        val itemEl = XmlSupport.child(el, "Item", CAC)
        val name = itemEl?.let { XmlSupport.textOf(it, "Name", CBC) }.orEmpty()
        val description = itemEl?.let { XmlSupport.textOf(it, "Description", CBC) }
        val vatEl = itemEl?.let { XmlSupport.child(it, "ClassifiedTaxCategory", CAC) }
        val vatCat = category(vatEl?.let { XmlSupport.textOf(it, "ID", CBC) })
        val vatPercentText = vatEl?.let { XmlSupport.textOf(it, "Percent", CBC) } ?: "0"
        // PriceAmount becomes a UnitPrice without any currency attached.
        val priceText = XmlSupport.child(el, "Price", CAC)?.let { XmlSupport.textOf(it, "PriceAmount", CBC) } ?: "0"
        return InvoiceLine(
            id = lineId,
            name = name,
            description = description,
            quantity = Quantity.of(Decimal.parsePlain(quantityText)),
            unitCode = unitCode,
            unitPrice = UnitPrice.of(Decimal.parsePlain(priceText)),
            net = Money.of(Decimal.parsePlain(netText), issuedCurrency),
            vatCategory = vatCat,
            vatRate = VatRate.of(Decimal.parsePlain(vatPercentText)),
            lineAllowance =
                allowanceEl?.let { XmlSupport.textOf(it, "Amount", CBC) }
                    ?.let { Money.of(Decimal.parsePlain(it), issuedCurrency) },
            lineAllowanceReason =
                allowanceEl?.let { XmlSupport.textOf(it, "AllowanceChargeReason", CBC) },
        )
    }

    /**
     * Maps one TaxSubtotal to a summary row. A missing TaxCategory gives category "S" and rate 0,
     * and exemption fields stay null.
     */
    private fun parseTaxSummaryEntry(el: Element, currency: CurrencyCode): InvoiceTaxSummaryEntry {
        val cat = XmlSupport.child(el, "TaxCategory", CAC)
        val code = category(cat?.let { XmlSupport.textOf(it, "ID", CBC) })
        val percentText = cat?.let { XmlSupport.textOf(it, "Percent", CBC) } ?: "0"
        return InvoiceTaxSummaryEntry(
            vatCategory = code,
            vatRate = VatRate.of(Decimal.parsePlain(percentText)),
            netBasis = money(XmlSupport.textOf(el, "TaxableAmount", CBC), currency),
            vatAmount = money(XmlSupport.textOf(el, "TaxAmount", CBC), currency),
            exemptionReason = cat?.let { XmlSupport.textOf(it, "TaxExemptionReason", CBC) },
            exemptionReasonCode = cat?.let { XmlSupport.textOf(it, "TaxExemptionReasonCode", CBC) },
        )
    }
}
