/*
 * Checks an in-memory invoice document against EN 16931 business rules and, when one of the two
 * XRechnung formats is requested, the German CIUS rules as well, collecting every finding instead
 * of stopping at the first. validate creates one mutable issue list and a zero amount in the
 * document currency, then passes them through the mandatory-field, amount, VAT-category and
 * optional XRechnung checks in that order, followed by inline checks on type code 384, the IBAN
 * and German VAT IDs. Every check only appends ValidationIssue values, mostly built through err or
 * warn, so severity is fixed where each issue is added. The finished list is wrapped in a
 * ValidationReport tagged with VERSION.
 */
package de.jalletix.einvoice.validation

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.validation.IbanValidator
import de.jalletix.core.validation.UstIdNrValidator
import de.jalletix.einvoice.EInvoiceFormat
import de.jalletix.einvoice.Severity
import de.jalletix.einvoice.ValidationIssue
import de.jalletix.einvoice.ValidationReport
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.VatCategoryCode

/**
 * EN 16931 validator. Runs on the in-memory invoice model and adds the German
 * XRechnung CIUS rules when an XRechnung format is requested.
 *
 * Every issue names the affected field, explains the problem in German and states
 * the correction.
 */
object En16931Validator {

    /** Identifies the rule set in validation reports. */
    const val VERSION = "en16931-xrechnung3.0-2.0.0"

    /** BT-3 codes accepted under the XRechnung CIUS. */
    private val ALLOWED_TYPE_CODES = setOf(326, 380, 384, 389, 381, 875, 876, 877)

    /**
     * Runs every check regardless of earlier findings, so one document can collect many issues, in
     * the order the checks run; nothing is thrown for a failing rule.
     */
    fun validate(document: InvoiceDocument, format: EInvoiceFormat): ValidationReport {
        val issues = mutableListOf<ValidationIssue>()
        // Any format other than XRECHNUNG_CII or XRECHNUNG_UBL gets only the EN 16931 checks plus
        // the inline checks below.
        val forXRechnung = format == EInvoiceFormat.XRECHNUNG_CII || format == EInvoiceFormat.XRECHNUNG_UBL
        // Shared seed for every fold in validateAmounts and validateVatCategories, so sums of
        // empty lists, allowances or tax breakdowns come out as a zero in the document currency.
        val zero = Money.zero(document.currency)

        validateMandatoryFields(document, issues)
        validateAmounts(document, zero, issues)
        validateVatCategories(document, zero, issues)
        if (forXRechnung) validateXRechnung(document, issues)
        // BR-DE-26: a correcting invoice references the original invoice number.
        if (document.typeCode.untdid1001Code == 384 && document.precedingInvoiceReference == null) {
            // Built as a WARNING and applied to every format, not only XRechnung.
            issues += ValidationIssue(
                "precedingInvoiceReference",
                "Korrigierte Rechnung ohne Bezug auf die ursprüngliche Rechnung (BT-25)",
                "Nummer der korrigierten Rechnung angeben",
                Severity.WARNING,
                "BR-DE-26",
            )
        }
        // BR-DE-19: a present IBAN must be arithmetically valid.
        document.paymentTerms?.iban?.let { iban ->
            if (!IbanValidator.isValid(iban)) {
                // Reached only when paymentTerms and its IBAN are both non-null; an absent IBAN is
                // reported only under XRechnung, by BR-DE-1.
                issues += err(
                    "paymentTerms.iban",
                    "IBAN '$iban' ist ungültig (Prüfsumme stimmt nicht)",
                    "IBAN korrigieren",
                    "BR-DE-19",
                )
            }
        }
        // BR-DE-VATID: a German USt-IdNr. must carry a valid check digit.
        document.seller.vatId?.takeIf { it.startsWith("DE") }?.let { vatId ->
            if (!UstIdNrValidator.isValid(vatId)) {
                // Only IDs beginning with the case-sensitive prefix "DE" are checked; IDs with any
                // other prefix pass untested. A bad check digit is a warning, not an error.
                issues += warn(
                    "seller.vatId",
                    "USt-IdNr. '$vatId' hat eine ungültige Prüfziffer",
                    "USt-IdNr. des Verkäufers prüfen",
                    "BR-DE-VATID",
                )
            }
        }
        // Issues keep the order they were appended in: mandatory fields, amounts, VAT categories,
        // XRechnung, then the three inline checks.
        return ValidationReport(issues, VERSION)
    }

    // ---------------------------------------------------------------- BR-* mandatory fields

    private fun validateMandatoryFields(document: InvoiceDocument, issues: MutableList<ValidationIssue>) {
        // Blank names are rejected as well as empty ones, so a name of only spaces fails BR-06.
        if (document.seller.name.isBlank()) {
            issues += err("seller.name", "Verkäufername fehlt", "Namen des Verkäufers angeben", "BR-06")
        }
        if (document.buyer.name.isBlank()) {
            issues += err("buyer.name", "Käufername fehlt", "Namen des Käufers angeben", "BR-07")
        }
        // Only the country code is required here; city and postal code are checked only under
        // XRechnung (BR-DE-3, -4, -8, -9).
        if (document.seller.address.countryCode.isBlank()) {
            issues += err("seller.address", "Land des Verkäufers fehlt", "Anschrift ergänzen", "BR-09")
        }
        if (document.buyer.address.countryCode.isBlank()) {
            issues += err("buyer.address", "Land des Käufers fehlt", "Anschrift ergänzen", "BR-11")
        }
        // BR-CO-26: seller must be identifiable by VAT ID, registration ID or tax number.
        if (document.seller.vatId.isNullOrBlank() &&
            document.seller.registrationId.isNullOrBlank() &&
            document.seller.taxNumber.isNullOrBlank()
        ) {
            // Raised only when all three identifiers are null or blank, and always reported
            // against seller.vatId even though any one of them would satisfy the rule.
            issues += err(
                "seller.vatId",
                "Verkäufer ist nicht identifizierbar (USt-IdNr., Registernummer oder Steuernummer fehlt)",
                "In den Firmendaten ergänzen",
                "BR-CO-26",
            )
        }
        // Checks the ISO code of the currency object itself.
        if (document.currency.isoCode.isBlank()) {
            issues += err("currency", "Währung fehlt", "Währung angeben", "BR-05")
        }
        // An empty line list is still passed to validateAmounts, where its fold yields zero and
        // BR-CO-10 then compares against the stored line total.
        if (document.lines.isEmpty()) {
            issues += err("lines", "Keine Rechnungspositionen vorhanden", "Mindestens eine Position hinzufügen", "BR-16")
        }
        // A null number marks an invoice that has not been finalised yet.
        if (document.number == null) {
            issues += err(
                "number",
                "Rechnungsnummer fehlt",
                "Rechnung finalisieren, bevor eine E-Rechnung exportiert wird",
                "BR-02",
            )
        }
        // Field paths use zero-based indexes, e.g. the first line is reported as
        // "lines[0].unitPrice".
        document.lines.forEachIndexed { index, line ->
            if (line.unitPrice.amount.isNegative) {
                issues += err(
                    "lines[$index].unitPrice",
                    "Positionspreis von '${line.name}' ist negativ",
                    "Negative Beträge als Nachlass oder Gutschrift abbilden",
                    "BR-27",
                )
            }
            // Copied to a local so the nullable property can be smart-cast in the next condition.
            val allowance = line.lineAllowance
            // Only a positive line allowance needs a reason; a zero or negative one passes.
            if (allowance != null && allowance.isPositive && line.lineAllowanceReason.isNullOrBlank()) {
                issues += err(
                    "lines[$index].allowance",
                    "Nachlass von '${line.name}' ohne Begründung",
                    "Grund des Nachlasses angeben",
                    "BR-42",
                )
            }
        }
        // Document-level allowances get the same zero-based index in their field path.
        document.allowances.forEachIndexed { index, allowance ->
            if (!allowance.amount.isPositive) {
                // A zero or negative amount fails BR-31.
                issues += err(
                    "allowances[$index]",
                    "Nachlass auf Belegebene ohne Betrag",
                    "Betrag angeben",
                    "BR-31",
                )
            }
            // Independent of the amount check, so one allowance can raise both BR-31 and BR-33
            // under the same field path.
            if (allowance.reason.isBlank()) {
                issues += err(
                    "allowances[$index]",
                    "Nachlass auf Belegebene ohne Begründung",
                    "Grund angeben",
                    "BR-33",
                )
            }
        }
    }

    // ---------------------------------------------------------------- BR-CO-* amounts

    private fun validateAmounts(document: InvoiceDocument, zero: Money, issues: MutableList<ValidationIssue>) {
        // BR-CO-10: invoice lines sum must equal the line total.
        val lineNetSum = document.lines.fold(zero) { acc, line -> acc + line.net }
        // Exact Money equality with no tolerance: lines of 10.00 and 5.00 against a stored line
        // total of 15.01 fail.
        if (lineNetSum != document.totals.lineTotal) {
            issues += err(
                "totals.lineTotal",
                "Summe der Positionsnettobeträge ($lineNetSum) stimmt nicht mit dem Rechnungsgesamtnetto " +
                    "(${document.totals.lineTotal}) überein",
                "Positions- oder Summenbeträge korrigieren",
                "BR-CO-10",
            )
        }
        // BR-CO-11: document allowances must equal the allowance total.
        val allowanceSum = document.allowances.fold(zero) { acc, a -> acc + a.amount }
        // No document allowances fold to zero, so a non-zero allowanceTotal then fails.
        if (allowanceSum != document.totals.allowanceTotal) {
            issues += err(
                "totals.allowanceTotal",
                "Summe der Nachlässe ($allowanceSum) stimmt nicht mit dem Nachlass-Gesamtbetrag " +
                    "(${document.totals.allowanceTotal}) überein",
                "Nachlässe korrigieren",
                "BR-CO-11",
            )
        }
        // BR-CO-13: tax basis = line total - allowances.
        if (document.totals.taxBasis != document.totals.lineTotal - document.totals.allowanceTotal) {
            // Compares stored totals with each other, not with recomputed sums: line total 100.00
            // and allowances 10.00 require a tax basis of exactly 90.00.
            issues += err(
                "totals.taxBasis",
                "Steuerbemessungsgrundlage (${document.totals.taxBasis}) ist nicht Positionssumme " +
                    "(${document.totals.lineTotal}) abzüglich Nachlässe (${document.totals.allowanceTotal})",
                "Summenbeträge korrigieren",
                "BR-CO-13",
            )
        }
        // BR-CO-14: tax total must equal the sum of the tax breakdown.
        val taxSummarySum = document.taxSummary.fold(zero) { acc, e -> acc + e.vatAmount }
        // An empty tax breakdown sums to zero, so any non-zero taxTotal then fails.
        if (taxSummarySum != document.totals.taxTotal) {
            issues += err(
                "totals.taxTotal",
                "Summe der USt-Aufschlüsselung ($taxSummarySum) stimmt nicht mit dem Steuergesamtbetrag " +
                    "(${document.totals.taxTotal}) überein",
                "USt-Aufschlüsselung oder Summenbeträge korrigieren",
                "BR-CO-14",
            )
        }
        // BR-CO-15: grand total = tax basis + tax total.
        val expectedGrand = document.totals.taxBasis + document.totals.taxTotal
        // E.g. tax basis 90.00 plus tax 17.10 requires a grand total of 107.10.
        if (expectedGrand != document.totals.grandTotal) {
            issues += err(
                "totals.grandTotal",
                "Rechnungsgesamtbetrag (${document.totals.grandTotal}) ist nicht Bemessungsgrundlage + Steuer " +
                    "($expectedGrand)",
                "Summenbeträge korrigieren",
                "BR-CO-15",
            )
        }
        // BR-CO-16: due payable = grand total - prepaid.
        val expectedDue = document.totals.grandTotal - document.totals.prepaid
        // E.g. grand total 107.10 with 7.10 prepaid requires 100.00 due.
        if (expectedDue != document.totals.duePayable) {
            issues += err(
                "totals.duePayable",
                "Fälliger Betrag (${document.totals.duePayable}) ist nicht Gesamtbetrag - Anzahlung " +
                    "($expectedDue)",
                "Summenbeträge korrigieren",
                "BR-CO-16",
            )
        }
        // BR-CO-25: a positive due amount needs a due date or payment terms.
        if (document.totals.duePayable.isPositive &&
            document.dueDate == null &&
            document.paymentTerms?.dueDate == null &&
            document.paymentTerms?.description.isNullOrBlank()
        ) {
            // Fires only when the due amount is positive and the document due date, the terms due
            // date and the terms description are all missing; a zero or negative due amount, or
            // null paymentTerms with a document due date, passes.
            issues += err(
                "paymentTerms",
                "Fälligkeitsdatum oder Zahlungsbedingungen fehlen",
                "Fälligkeit oder Zahlungsbedingung angeben",
                "BR-CO-25",
            )
        }
    }

    // ---------------------------------------------------------------- category-specific rules

    private fun validateVatCategories(
        document: InvoiceDocument,
        zero: Money,
        issues: MutableList<ValidationIssue>,
    ) {
        // Each category/rate pair used on the document: the standard rate must not
        // be 0%, every other category must carry 0%.
        document.lines.map { it.vatCategory to it.vatRate }
            .plus(document.taxSummary.map { it.vatCategory to it.vatRate })
            .plus(document.allowances.map { it.vatCategory to it.vatRate })
            .distinct()
            .forEach { (category, rate) ->
                when (category) {
                    // Category/rate pairs are gathered from lines, tax breakdown and allowances
                    // and deduplicated, so a pair used in several places is reported once, under
                    // the generic field "vatCategory" without an index.
                    VatCategoryCode.STANDARD -> {
                        // A STANDARD pair fails only for a rate of exactly zero; any positive rate
                        // passes here.
                        if (rate.percent.isZero) {
                            issues += err(
                                "vatCategory",
                                "Steuersatz 0% bei Kategorie 'Normalsatz' (S) nicht zulässig",
                                "Steuersatz korrigieren oder passende Kategorie (z. B. steuerfrei) wählen",
                                "BR-S-01",
                            )
                        }
                    }
                    else -> if (!rate.percent.isZero) {
                        // The rule ID is built straight from category.code, not through
                        // rulePrefix, e.g. a code K gives "BR-K-01".
                        issues += err(
                            "vatCategory",
                            "Steuersatz muss bei Kategorie '${category.code}' 0% sein",
                            "Steuersatz auf 0% setzen oder Kategorie 'Normalsatz' wählen",
                            "BR-${category.code}-01",
                        )
                    }
                }
            }

        // Only VAT ID or tax number counts here; unlike BR-CO-26, a registration ID alone does not
        // satisfy the category rules.
        val sellerHasVatOrTax = !document.seller.vatId.isNullOrBlank() || !document.seller.taxNumber.isNullOrBlank()
        // Distinct categories of the tax breakdown; read only by the OUT_OF_SCOPE branch below.
        val categories = document.taxSummary.map { it.vatCategory }.toSet()

        // BR-CO-17: tax amount per category must equal the breakdown basis x rate.
        val cent = Money.of(Decimal.parsePlain("0.01"), document.currency)
        // Each breakdown entry is checked on its own, so category rules are repeated once per
        // entry; two STANDARD entries with different rates can raise the same -02 error twice.
        document.taxSummary.forEach { entry ->
            val prefix = rulePrefix(entry.vatCategory)
            // Lines are matched on both category and rate, so lines of the same category at
            // another rate belong to a different entry.
            val lineBasis = document.lines
                .filter { it.vatCategory == entry.vatCategory && it.vatRate == entry.vatRate }
                .fold(zero) { acc, line -> acc + line.net }
            // Document allowances with the same category and rate reduce this entry's basis.
            val allowanceBasis = document.allowances
                .filter { it.vatCategory == entry.vatCategory && it.vatRate == entry.vatRate }
                .fold(zero) { acc, a -> acc + a.amount }
            // E.g. S lines of 100.00 and 50.00 with a 10.00 allowance at the same rate expect a
            // basis of 140.00; the rule ID ends in -08 under rulePrefix.
            if (lineBasis - allowanceBasis != entry.netBasis) {
                issues += err(
                    "taxSummary.netBasis",
                    "Bemessungsgrundlage ${entry.vatCategory.code} ${entry.vatRate} (${entry.netBasis}) ist " +
                        "nicht Positionssumme abzüglich Nachlässe (${lineBasis - allowanceBasis})",
                    "USt-Aufschlüsselung korrigieren",
                    "${rulePrefix(entry.vatCategory)}-08",
                )
            }
            // The expected tax is taken from the entry's own stored basis, not from lineBasis, so
            // a wrong basis reported above does not also skew this comparison.
            val expectedVat = if (entry.vatCategory == VatCategoryCode.STANDARD) {
                entry.netBasis * entry.vatRate.factor()
            } else {
                // With expectedVat zero, the deviation equals the absolute stored tax amount.
                zero  // non-standard categories carry no VAT
            }
            // Absolute, so overstated and understated tax amounts are treated alike.
            val deviation = (entry.vatAmount - expectedVat).abs()
            // A non-standard category with any non-zero tax is an -09 error, and the rounding
            // checks below are skipped for it.
            if (entry.vatCategory != VatCategoryCode.STANDARD && !entry.vatAmount.isZero) {
                issues += err(
                    "taxSummary.vatAmount",
                    "Kategorie ${entry.vatCategory.code} darf keinen Steuerbetrag haben (${entry.vatAmount})",
                    "Steuerbetrag auf 0 setzen",
                    "${rulePrefix(entry.vatCategory)}-09",
                )
            } else if (deviation > cent) {
                // More than one cent off is an error: with a basis of 140.00 and a factor of 0.19,
                // expected 26.60, a stored 26.62 (deviation 0.02) fails.
                issues += err(
                    "taxSummary.vatAmount",
                    "Steuerbetrag ${entry.vatCategory.code} ${entry.vatRate} (${entry.vatAmount}) weicht von " +
                        "$expectedVat ab",
                    "Steuerbetrag korrigieren",
                    "BR-CO-17",
                )
            } else if (!deviation.isZero) {
                // A deviation greater than zero but no more than one cent, e.g. a stored 26.61
                // against 26.60, is only a rounding warning under the same rule ID.
                issues += ValidationIssue(
                    "taxSummary.vatAmount",
                    "Steuerbetrag ${entry.vatCategory.code} ${entry.vatRate} (${entry.vatAmount}) weicht um " +
                        "$deviation von $expectedVat ab",
                    "Rundung prüfen",
                    Severity.WARNING,
                    "BR-CO-17",
                )
            }
            // Every category except STANDARD and ZERO_RATED needs an exemption reason.
            if (entry.vatCategory != VatCategoryCode.STANDARD &&
                entry.vatCategory != VatCategoryCode.ZERO_RATED
            ) {
                // Either a reason text or a reason code satisfies the rule; the error carries the
                // -10 suffix under rulePrefix.
                if (entry.exemptionReason.isNullOrBlank() && entry.exemptionReasonCode.isNullOrBlank()) {
                    issues += err(
                        "taxSummary.exemptionReason",
                        "Kein Befreiungsgrund für Kategorie '${entry.vatCategory.code}' angegeben",
                        "Einen konkreten Befreiungsgrund (z. B. Gesetzesverweis) hinterlegen",
                        "${rulePrefix(entry.vatCategory)}-10",
                    )
                }
            }
            // Category-specific party checks; sellerHasVatOrTax is computed once before the loop
            // and reused for every entry.
            when (entry.vatCategory) {
                // The rule ID comes from prefix, e.g. "BR-S-02" for STANDARD, per the category
                // named in the BR-S-01 message.
                VatCategoryCode.STANDARD, VatCategoryCode.ZERO_RATED, VatCategoryCode.EXEMPT -> {
                    if (!sellerHasVatOrTax) {
                        issues += err(
                            "seller.vatId",
                            "USt-IdNr. oder Steuernummer des Verkäufers fehlt",
                            "In den Firmendaten ergänzen",
                            "$prefix-02",
                        )
                    }
                }
                // With this branch and the next adding the same issue, reverse charge fails
                // whenever the seller has neither identifier or the buyer has no VAT ID.
                VatCategoryCode.REVERSE_CHARGE -> {
                    if (sellerHasVatOrTax &&
                        document.buyer.vatId.isNullOrBlank()
                    ) {
                        issues += err(
                            "vatId",
                            "Beim Reverse-Charge-Verfahren müssen die USt-IdNr./Steuernummer des Verkäufers " +
                                "und die USt-IdNr. des Käufers angegeben sein",
                            "USt-IdNr. von Verkäufer und Käufer ergänzen",
                            "BR-AE-02",
                        )
                    } else if (!sellerHasVatOrTax) {
                        // Seller without any identifier: reported without looking at the buyer.
                        issues += err(
                            "vatId",
                            "Beim Reverse-Charge-Verfahren müssen die USt-IdNr./Steuernummer des Verkäufers " +
                                "und die USt-IdNr. des Käufers angegeben sein",
                            "USt-IdNr. von Verkäufer und Käufer ergänzen",
                            "BR-AE-02",
                        )
                    }
                }
                // Intra-community entries need both VAT IDs, a delivery date or service period,
                // and a buyer country.
                VatCategoryCode.INTRA_COMMUNITY -> {
                    // when takes the first matching branch, so at most one BR-IC-02 is added per
                    // entry even if both VAT IDs are missing.
                    when {
                        document.seller.vatId.isNullOrBlank() ->
                            issues += err(
                                "vatId",
                                "Innergemeinschaftliche Lieferung ohne USt-IdNr. von Verkäufer und Käufer",
                                "USt-IdNr. beider Parteien ergänzen",
                                "BR-IC-02",
                            )
                        document.buyer.vatId.isNullOrBlank() ->
                            issues += err(
                                "vatId",
                                "Innergemeinschaftliche Lieferung ohne USt-IdNr. von Verkäufer und Käufer",
                                "USt-IdNr. beider Parteien ergänzen",
                                "BR-IC-02",
                            )
                    }
                    // The same condition raises BR-DE-TMP-32 under XRechnung, but only as a
                    // warning.
                    if (document.deliveryDate == null && document.servicePeriod == null) {
                        issues += err(
                            "deliveryDate",
                            "Innergemeinschaftliche Lieferung ohne Liefer-/Leistungsdatum",
                            "Lieferdatum oder Leistungszeitraum angeben",
                            "BR-IC-11",
                        )
                    }
                    // Same test as BR-11, so a blank buyer country on an intra-community invoice
                    // raises both BR-11 and BR-IC-12.
                    if (document.buyer.address.countryCode.isBlank()) {
                        issues += err(
                            "buyer.address",
                            "Lieferland fehlt",
                            "Land des Käufers angeben",
                            "BR-IC-12",
                        )
                    }
                }
                // For export only the seller VAT ID counts; a tax number does not satisfy BR-G-02.
                VatCategoryCode.EXPORT -> {
                    if (document.seller.vatId.isNullOrBlank()) {
                        issues += err(
                            "seller.vatId",
                            "Ausfuhrlieferung ohne USt-IdNr. des Verkäufers",
                            "USt-IdNr. ergänzen",
                            "BR-G-02",
                        )
                    }
                }
                // Fires once per OUT_OF_SCOPE entry when the breakdown holds any second category.
                VatCategoryCode.OUT_OF_SCOPE -> {
                    // categories is a set, so several O entries at different rates still count as
                    // one category.
                    if (categories.size > 1) {
                        issues += err(
                            "taxSummary",
                            "Nicht steuerbare Leistungen (O) dürfen nicht mit anderen Steuerkategorien in einer " +
                                "Rechnung stehen",
                            "Nicht steuerbare Leistungen getrennt abrechnen",
                            "BR-O-11",
                        )
                    }
                }
            }
        }
    }

    /**
     * E.g. INTRA_COMMUNITY gives "BR-IC" and STANDARD gives "BR-" followed by its code.
     */
    private fun rulePrefix(category: VatCategoryCode): String =
        // Intra-community supply rules are numbered BR-IC-…
        if (category == VatCategoryCode.INTRA_COMMUNITY) "BR-IC" else "BR-${category.code}"

    // ---------------------------------------------------------------- XRechnung CIUS

    private fun validateXRechnung(document: InvoiceDocument, issues: MutableList<ValidationIssue>) {
        // BT-10: Käuferreferenz oder Leitweg-ID muss gesetzt sein.
        val leitwegId = document.buyer.leitwegId?.takeIf { it.isNotBlank() }
        // takeIf turns blank values into null, so a blank Leitweg-ID or buyer reference counts as
        // absent.
        val buyerReference = document.buyer.buyerReference?.takeIf { it.isNotBlank() }
        when {
            // The branches exclude each other: a missing BT-10 is an error, and the whitespace
            // warning is only reached when a Leitweg-ID is present.
            leitwegId == null && buyerReference == null -> issues += ValidationIssue(
                "buyer.buyerReference",
                "Pflichtfeld BT-10 fehlt",
                "Käuferreferenz nicht angegeben — beim Lieferanten anfragen",
                Severity.ERROR,
                "BT-10",
            )
            // BR-DE-15: eine gesetzte Leitweg-ID sollte gut formatiert sein.
            leitwegId != null && leitwegId.any { it.isWhitespace() } -> issues += warn(
                "buyer.leitwegId",
                "Leitweg-ID enthält Leerzeichen, Format prüfen",
                "Leitweg-ID ohne Leerzeichen angeben",
                "BR-DE-15",
            )
        }
        // Null paymentTerms also counts as missing; an invalid but present IBAN passes here and is
        // reported only by BR-DE-19 in validate.
        if (document.paymentTerms?.iban.isNullOrBlank()) {
            issues += err(
                "paymentTerms",
                "Zahlungsanweisungen (BG-16) fehlen",
                "IBAN in den Firmendaten hinterlegen",
                "BR-DE-1",
            )
        }
        // BR-DE-2 (BG-6): Verkäufer-Kontaktdaten inkl. Telefon und E-Mail.
        val sellerContact = document.seller.contact
        // A missing contact raises only BR-DE-2; the name, phone and e-mail rules run only when a
        // contact object exists.
        when {
            sellerContact == null -> issues += err(
                "seller.contact",
                "Kontaktdaten des Verkäufers (BG-6) fehlen",
                "Ansprechpartner, Telefon und E-Mail in den Firmendaten ergänzen",
                "BR-DE-2",
            )
            else -> {
                // BR-DE-5 (BT-41): Ansprechpartner.
                if (sellerContact.name.isNullOrBlank()) {
                    // Null and blank names both fail.
                    issues += err(
                        "seller.contact.name",
                        "Ansprechpartner des Verkäufers (BT-41) fehlt",
                        "In den Firmendaten ergänzen",
                        "BR-DE-5",
                    )
                }
                // BR-DE-6 (BT-42): Telefon.
                val phone = sellerContact.phone
                // The digit count is reached only for a non-blank phone, e.g. "+12" has two digits
                // and gets a warning.
                when {
                    phone.isNullOrBlank() -> issues += err(
                        "seller.contact.phone",
                        "Telefonnummer des Verkäufers (BT-42) fehlt",
                        "In den Firmendaten ergänzen",
                        "BR-DE-6",
                    )
                    // BR-DE-27: Telefonnummer -> mindestens drei Ziffern.
                    phone.count { it.isDigit() } < 3 -> issues += warn(
                        "seller.contact.phone",
                        "Telefonnummer des Verkäufers enthält weniger als drei Ziffern",
                        "Telefonnummer prüfen",
                        "BR-DE-27",
                    )
                }
                // BR-DE-7 (BT-43): E-Mail.
                val email = sellerContact.email
                // The format check runs only for a non-blank e-mail; a malformed one is a warning,
                // not an error.
                when {
                    email.isNullOrBlank() -> issues += err(
                        "seller.contact.email",
                        "E-Mail-Adresse des Verkäufers (BT-43) fehlt",
                        "In den Firmendaten ergänzen",
                        "BR-DE-7",
                    )
                    // BR-DE-28: E-Mail -> einfaches wohlgeformtes Format.
                    !plausibleEmail(email) -> issues += warn(
                        "seller.contact.email",
                        "E-Mail-Adresse des Verkäufers ist ungültig",
                        "E-Mail-Adresse prüfen",
                        "BR-DE-28",
                    )
                }
            }
        }
        // BT-34: Seller electronic address.
        // Fall back to the contact e-mail before rejecting.
        if ((document.seller.email ?: sellerContact?.email).isNullOrBlank()) {
            // The contact e-mail is used only when seller.email is null; a non-null but blank
            // seller.email does not fall back and is reported.
            issues += err(
                "seller.email",
                "Elektronische Adresse des Verkäufers (BT-34) fehlt",
                "E-Mail-Adresse in den Firmendaten ergänzen",
                "BT-34",
            )
        }
        // BT-49: Buyer electronic address, reported as a warning.
        if ((document.buyer.email ?: document.buyer.contact?.email).isNullOrBlank()) {
            // Same fallback for the buyer, but a missing address is only a warning.
            issues += warn(
                "buyer.email",
                "Elektronische Adresse des Käufers (BT-49) fehlt",
                "E-Mail-Adresse beim Kunden hinterlegen",
                "BT-49",
            )
        }
        // BR-DE-3 / BR-DE-4: Verkäufer-Ort und -PLZ sind Pflicht.
        if (document.seller.address.city.isBlank()) {
            // Seller city and postal code are required only under XRechnung; the general rules
            // require only the country.
            issues += err(
                "seller.address.city",
                "Ort des Verkäufers fehlt",
                "Anschrift ergänzen",
                "BR-DE-3",
            )
        }
        if (document.seller.address.postalCode.isBlank()) {
            issues += err(
                "seller.address.postalCode",
                "PLZ des Verkäufers fehlt",
                "Anschrift ergänzen",
                "BR-DE-4",
            )
        }
        // BR-DE-8 / BR-DE-9: Käufer-Ort und -PLZ sind Pflicht.
        if (document.buyer.address.city.isBlank()) {
            // Buyer city and postal code likewise, each reported separately.
            issues += err(
                "buyer.address.city",
                "Ort des Käufers fehlt",
                "Anschrift des Kunden ergänzen",
                "BR-DE-8",
            )
        }
        if (document.buyer.address.postalCode.isBlank()) {
            issues += err(
                "buyer.address.postalCode",
                "PLZ des Käufers fehlt",
                "Anschrift des Kunden ergänzen",
                "BR-DE-9",
            )
        }
        // BR-DE-16: any category other than out-of-scope needs the seller's VAT ID or tax number.
        val sellerHasVatOrTax = !document.seller.vatId.isNullOrBlank() ||
            !document.seller.taxNumber.isNullOrBlank()
        // Kept as a list; only whether any non-O category exists matters.
        val categories = document.taxSummary.map { it.vatCategory }
        // An empty tax breakdown makes any false, so no error; may repeat the -02 errors from
        // validateVatCategories for the same seller.
        if (categories.any { it != VatCategoryCode.OUT_OF_SCOPE } && !sellerHasVatOrTax) {
            issues += err(
                "seller.vatId",
                "USt-IdNr. oder Steuernummer des Verkäufers fehlt",
                "In den Firmendaten ergänzen",
                "BR-DE-16",
            )
        }
        // BR-DE-17: invoice type code must come from the XRechnung allowed list.
        if (document.typeCode.untdid1001Code !in ALLOWED_TYPE_CODES) {
            // Codes outside ALLOWED_TYPE_CODES are only a warning.
            issues += ValidationIssue(
                "typeCode",
                "Rechnungsart ${document.typeCode.untdid1001Code} ist in XRechnung nicht vorgesehen",
                "Rechnungsart prüfen",
                Severity.WARNING,
                "BR-DE-17",
            )
        }
        // BR-DE-TMP-32: a delivery or service-period date is expected.
        if (document.deliveryDate == null && document.servicePeriod == null) {
            // Applies to every category, while intra-community entries also raise the BR-IC-11
            // error for the same gap.
            issues += ValidationIssue(
                "deliveryDate",
                "Liefer-/Leistungsdatum (BT-72) oder Leistungszeitraum (BG-14) fehlt",
                "Leistungsdatum angeben",
                Severity.WARNING,
                "BR-DE-TMP-32",
            )
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Rough e-mail plausibility: exactly one '@' with at least two characters on
     * each side, no spaces and no dot directly next to the '@'.
     */
    private fun plausibleEmail(value: String): Boolean {
        // indexOf returns -1 without an '@', which also fails the at < 2 test below.
        val at = value.indexOf('@')
        // At least two characters before the first '@', and a differing last index means more than
        // one '@'.
        if (at < 2 || at != value.lastIndexOf('@')) return false
        // Characters after the '@', e.g. "ab@cd" gives at = 2 and 5 - 2 - 1 = 2, which passes,
        // while "a@cd" already fails on at.
        val domain = value.length - at - 1
        // domain >= 2 is evaluated first, so value[at + 1] is in range; only the plain space is
        // rejected, not other whitespace.
        return domain >= 2 && !value.contains(' ') && value[at - 1] != '.' && value[at + 1] != '.'
    }

    /**
     * Shorthand for an ERROR issue; argument order matches the ValidationIssue constructor minus
     * severity.
     */
    private fun err(field: String, message: String, correction: String, ruleId: String) =
        ValidationIssue(field, message, correction, Severity.ERROR, ruleId)

    /**
     * Shorthand for a WARNING issue with the same argument order.
     */
    private fun warn(field: String, message: String, correction: String, ruleId: String) =
        ValidationIssue(field, message, correction, Severity.WARNING, ruleId)
}
