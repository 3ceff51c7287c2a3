package de.jalletix.einvoice

/**
 * Specification identifiers used in generated e-invoices.
 */
object EInvoiceSpec {
    /** BT-24 specification identifier for EN16931 */
    const val EN16931 = "urn:cen.eu:en16931:2017"

    /** BT-24 specification identifier for XRechnung 3.0 */
    const val XRECHNUNG_3_0 = "urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0"

    /** BT-23 business process */
    const val BUSINESS_PROCESS = "urn:fdc:peppol.eu:2017:poacc:billing:01:1.0"
}
