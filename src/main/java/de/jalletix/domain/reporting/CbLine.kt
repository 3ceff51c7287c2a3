package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

/**
 * Eine Buchungszeile mit ihren für die Zuordnung nötigen Metadaten.
 */
data class CbLine(
    val entryId: String,
    val bookingDate: LocalDate,
    /** Buchungssatz-Text. */
    val description: String,
    /** Referenz des Buchungssatzes. */
    val reference: String?,
    /** Erzeuger des Buchungssatzes. */
    val sourceType: String?,
    val sourceId: String?,
    val lineId: String,
    val position: Int,
    val debitCents: Long,
    val creditCents: Long,
    val partnerType: String?,
    val documentReferenceType: String?,
    val documentReferenceId: String?,
    val accountId: String,
    val accountNumber: String,
    val accountName: String,
    val accountType: String,
    val euerCategory: String?,
    val accountRole: String?,
    val isMoney: Boolean,
    val taxCode: String?,
    val taxKind: String?,
    val kzBase: Long?,
    val kzTax: Long?,
    val partyName: String?,
) {
    /** Soll minus Haben. */
    val signedCents: Long get() = debitCents - creditCents
    /**
     * Only these two categories count as VAT accounts; a null euerCategory gives false.
     */
    val isVatAccount: Boolean get() = euerCategory ==
        "UMSATZSTEUER" ||
        euerCategory == "VORSTEUER"

    /** Umsatz-/Einkaufsrechnung anhand Konto-Rolle + Belegreferenz. */
    val documentSide: CbSide?
        get() = when {
            // Checked first: a line without a document reference never gets a side, whatever its
            // account role.
            documentReferenceId == null -> null
            // Role and reference type must match together; a receivables line pointing at an
            // incoming invoice yields null, not SALES.
            accountRole == "RECEIVABLES" &&
                documentReferenceType == "SALES_DOCUMENT" -> CbSide.SALES
            // PURCHASE counts credit as open, so openItemCents gives credit 500, debit 200 = 300.
            accountRole == "PAYABLES" &&
                documentReferenceType == "INCOMING_INVOICE" -> CbSide.PURCHASE
            else -> null
        }

    /** Offene-Posten-Leg: Zeile auf einem Forderungs- oder Verbindlichkeitskonto. */
    val isOpenItemLeg: Boolean
        get() = accountRole == "RECEIVABLES" ||
            accountRole == "PAYABLES"

    /** Anteil dieser Zeile am offenen Posten der gegebenen Rechnungsseite (positiv = offen). */
    fun openItemCents(side: CbSide): Long =
        if (side == CbSide.SALES) debitCents - creditCents else creditCents - debitCents
}
