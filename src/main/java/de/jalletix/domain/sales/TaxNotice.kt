/*
 * Pairs each tax situation that needs a legal notice with a fixed string id in kind and the German
 * notice text to print. The constants hold only data and no logic, so choosing a notice is left to
 * callers.
 */
package de.jalletix.domain.sales

/**
 * Pre-defined Sachverhalte that mandate a specific legal notice on the document.
 */
enum class TaxNotice(
    /** Stable id of the notice. */
    val kind: String,
    /** German legal-notice text. */
    val defaultText: String,
) {
    KLEINUNTERNEHMER(
        kind = "LEGAL_NOTICE_KLEINUNTERNEHMER",
        defaultText = "Gemäß § 19 Abs. 1 UStG wird keine Umsatzsteuer berechnet.",
    ),
    /**
     * Here kind drops the 13B suffix, so kind does not always equal the constant's name; compare
     * stored values by kind.
     */
    REVERSE_CHARGE_13B(
        kind = "LEGAL_NOTICE_REVERSE_CHARGE",
        defaultText = "Steuerschuldnerschaft des Leistungsempfängers (§ 13b UStG).",
    ),
    INTRA_EU_SUPPLY(
        kind = "LEGAL_NOTICE_INTRA_EU_SUPPLY",
        defaultText = "Steuerfreie innergemeinschaftliche Lieferung (§ 4 Nr. 1b UStG).",
    ),
    /**
     * The text opens with the same phrase as REVERSE_CHARGE_13B but cites other provisions; only
     * kind tells the two apart.
     */
    EU_SERVICE(
        kind = "LEGAL_NOTICE_EU_SERVICE",
        defaultText = "Steuerschuldnerschaft des Leistungsempfängers " +
            "(Reverse Charge, § 3a Abs. 2 UStG, Art. 196 MwStSystRL).",
    ),
    EXPORT(
        kind = "LEGAL_NOTICE_EXPORT",
        defaultText = "Steuerfreie Ausfuhrlieferung (§ 4 Nr. 1a UStG).",
    ),
    NOT_TAXABLE(
        kind = "LEGAL_NOTICE_NOT_TAXABLE",
        defaultText = "Nicht im Inland steuerbare Leistung (Leistungsort im Drittland, § 3a Abs. 2 UStG).",
    ),
    TAX_EXEMPT(
        kind = "LEGAL_NOTICE_TAX_EXEMPT",
        defaultText = "Steuerfreie Leistung gemäß § 4 UStG.",
    ),
    PV_ZERO_RATE(
        kind = "LEGAL_NOTICE_PV_ZERO_RATE",
        defaultText = "Nullsteuersatz gemäß § 12 Abs. 3 UStG.",
    ),
}
