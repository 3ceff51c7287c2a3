package de.jalletix.einvoice

/**
 * The e-invoice formats jalletix can create and validate.
 *
 * All three are based on EN16931, the European Standard for electronic invoicing.
 */
enum class EInvoiceFormat {
    /** XRechnung as Cross Industry Invoice (XML) — CII syntax */
    XRECHNUNG_CII,

    /** XRechnung as Universal Business Language (XML) — UBL syntax */
    XRECHNUNG_UBL,

    /** ZUGFeRD / Factur-X EN16931 — XML embedded in a PDF */
    ZUGFERD_EN16931
}
