package de.jalletix.domain.tax

import kotlinx.datetime.LocalDate

/**
 * Eine USt-Buchungszeile eines Buchungsbelegs mit ihrem Buchungsdatum [bookingDate].
 *
 * [kzBase] ist die Kennzahl der Bemessungsgrundlage der Zeile, [kzTax] die Kennzahl der Steuer.
 * Ist die Zeile keiner Kennzahl zugeordnet, sind sie `null`.
 */
data class VatLine(
    val entryId: String,
    val bookingDate: LocalDate,
    val description: String,
    val reference: String?,
    val reversesEntryId: String?,
    val accountType: String,
    val euerCategory: String?,
    val accountRole: String?,
    val partnerType: String?,
    val debitCents: Long,
    val creditCents: Long,
    val kzBase: Long?,
    val kzTax: Long?,
    val taxKind: String? = null,
) {
    /** Reine USt- oder Vorsteuerzeilen. */
    val isTaxLine: Boolean
        get() = euerCategory == "UMSATZSTEUER" || euerCategory == "VORSTEUER"

    /**
     * Zeilen, die als Bemessungsgrundlage dienen können: keine Steuerzeile, kein Geschäftspartner
     * und keine Kontorolle aus [NON_BASE_ROLES].
     */
    val isBaseLine: Boolean
        get() = !isTaxLine && partnerType == null && accountRole !in NON_BASE_ROLES

    /**
     * Natürliche, vorzeichenbehaftete Größe der Zeile:
     * Umsatzsteuer ⇒ Haben − Soll; Vorsteuer ⇒ Soll − Haben; sonst Erlös-, Verbindlichkeits- und
     * Eigenkapitalkonten Haben − Soll, alle übrigen Soll − Haben.
     */
    fun naturalCents(): Long = when {
        // Tax categories are checked before account type, so a tax line keeps its sign rule
        // whatever its account type. Output tax with credit 1900 and debit 0 gives 1900.
        euerCategory == "UMSATZSTEUER" -> creditCents - debitCents
        euerCategory == "VORSTEUER" -> debitCents - creditCents
        // These account types count credit as positive: credit 10000 and debit 2500 gives 7500.
        // Any other type, including an unlisted one, takes debit minus credit.
        accountType == "REVENUE" || accountType == "LIABILITY" || accountType == "EQUITY" ->
            creditCents - debitCents
        else -> debitCents - creditCents
    }

    companion object {
        /** Kennzahlen der Istversteuerung. */
        val IST_KZ = setOf(35L, 81L, 86L)

        /** Kontorollen, deren Zeilen nicht als Bemessungsgrundlage zählen. */
        val NON_BASE_ROLES = setOf("RECEIVABLES", "PAYABLES", "BANK", "CASH")
    }
}
