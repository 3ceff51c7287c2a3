package de.jalletix.domain.sales

import de.jalletix.core.money.VatRate
import de.jalletix.model.invoice.VatCategoryCode

/**
 * Resolves the processing context of a sales document and the resulting VAT
 * treatment per line.
 *
 * Precedence for the document scenario:
 * 1. Kleinunternehmerregelung of the issuer (company flag) wins over everything.
 * 2. Otherwise the customer tax handling decides.
 * 3. Anything else falls back to standard taxation.
 */
object SalesTaxScenarioResolver {

    /**
     * Pick the dominant scenario. The company's Kleinunternehmerregelung flag is
     * the strongest signal and short-circuits. Otherwise the customer's
     * [customerTaxHandling] decides.
     */
    fun resolve(
        companyKleinunternehmer: Boolean,
        customerTaxHandling: String?,
    ): SalesTaxScenario = when {
        // This is checked first, so the customer handling value is ignored entirely for
        // Kleinunternehmer issuers.
        companyKleinunternehmer -> SalesTaxScenario.KLEINUNTERNEHMER
        // These are exact, case-sensitive matches. A null or any unlisted value falls through to
        // STANDARD.
        customerTaxHandling == "REVERSE_CHARGE" -> SalesTaxScenario.REVERSE_CHARGE_13B
        customerTaxHandling == "INTRA_EU" -> SalesTaxScenario.INTRA_EU
        customerTaxHandling == "EXPORT" -> SalesTaxScenario.EXPORT
        customerTaxHandling == "EXEMPT" -> SalesTaxScenario.EXEMPT
        else -> SalesTaxScenario.STANDARD
    }

    /**
     * Resolve the per-line treatment. Inputs are the document [scenario], the
     * line item [kind] and the entered [rate]. The rate is only used for the
     * [SalesTaxScenario.STANDARD] case; all other scenarios deliberately
     * override the rate with a fixed legal treatment.
     */
    fun treatmentFor(
        scenario: SalesTaxScenario,
        kind: SalesItemKind?,
        rate: VatRate,
    ): LineTaxTreatment = when (scenario) {
        SalesTaxScenario.STANDARD -> when {
            // The entered rate is read only here. A 0 % rate under standard taxation becomes
            // ZERO_RATED with its own notice instead of STANDARD.
            rate.percent.isZero -> LineTaxTreatment(
                category = VatCategoryCode.ZERO_RATED,
                taxCode = "PV_NULLSTEUERSATZ",
                notice = TaxNotice.PV_ZERO_RATE,
            )
            else -> LineTaxTreatment(
                category = VatCategoryCode.STANDARD,
                taxCode = null,
                notice = null,
            )
        }

        // KLEINUNTERNEHMER and EXEMPT share the EXEMPT category and differ only by tax code and
        // notice. Neither sets a exemptionReasonCode.
        SalesTaxScenario.KLEINUNTERNEHMER -> LineTaxTreatment(
            category = VatCategoryCode.EXEMPT,
            taxCode = "KLEINUNTERNEHMER",
            notice = TaxNotice.KLEINUNTERNEHMER,
        )

        SalesTaxScenario.REVERSE_CHARGE_13B -> LineTaxTreatment(
            category = VatCategoryCode.REVERSE_CHARGE,
            taxCode = "REVERSE_CHARGE_PERFORMER",
            notice = TaxNotice.REVERSE_CHARGE_13B,
            exemptionReasonCode = "VATEX-EU-AE",
        )

        // A null kind is not SERVICE, so it gets the goods treatment. noticeText and
        // vatCategoryFor pass null, so they always report the goods variant for INTRA_EU and
        // EXPORT.
        SalesTaxScenario.INTRA_EU ->
            // Services are reverse-charged at the recipient, goods are an
            // innergemeinschaftliche Lieferung.
            if (kind == SalesItemKind.SERVICE) LineTaxTreatment(
                category = VatCategoryCode.REVERSE_CHARGE,
                taxCode = "EU_SONSTIGE_LEISTUNG",
                notice = TaxNotice.EU_SERVICE,
                exemptionReasonCode = "VATEX-EU-AE",
            )
            else LineTaxTreatment(
                category = VatCategoryCode.INTRA_COMMUNITY,
                taxCode = "INNERGEM_LIEFERUNG",
                notice = TaxNotice.INTRA_EU_SUPPLY,
                exemptionReasonCode = "VATEX-EU-IC",
            )

        // Same split as INTRA_EU. Only an explicit SERVICE kind is out of scope; anything else,
        // including null, is an export.
        SalesTaxScenario.EXPORT ->
            // Services to third countries are not taxable here, goods are an export.
            if (kind == SalesItemKind.SERVICE) LineTaxTreatment(
                category = VatCategoryCode.OUT_OF_SCOPE,
                taxCode = "NICHT_STEUERBAR",
                notice = TaxNotice.NOT_TAXABLE,
                exemptionReasonCode = "VATEX-EU-O",
            )
            else LineTaxTreatment(
                category = VatCategoryCode.EXPORT,
                taxCode = "AUSFUHR",
                notice = TaxNotice.EXPORT,
                exemptionReasonCode = "VATEX-EU-G",
            )

        SalesTaxScenario.EXEMPT -> LineTaxTreatment(
            category = VatCategoryCode.EXEMPT,
            taxCode = "STEUERFREI_4_8FF",
            notice = TaxNotice.TAX_EXEMPT,
        )
    }

    /** The mandatory notice string for a scenario (null when standard taxation). */
    fun noticeText(scenario: SalesTaxScenario): String? =
        if (scenario == SalesTaxScenario.STANDARD) null
        else treatmentFor(scenario, null, VatRate.ZERO).notice?.defaultText

    /** The VAT category that a line gets in a given document scenario. */
    fun vatCategoryFor(scenario: SalesTaxScenario): VatCategoryCode =
        if (scenario == SalesTaxScenario.STANDARD) VatCategoryCode.STANDARD
        else treatmentFor(scenario, null, VatRate.ZERO).category

    /** True when the scenario forces the line rate to 0 % (non-standard regimes). */
    fun forcesZeroRate(scenario: SalesTaxScenario): Boolean =
        scenario != SalesTaxScenario.STANDARD
}
