package de.jalletix.domain.reporting

/**
 * Anlage EÜR (Einnahmen-Überschuss-Rechnung) — Kennziffern und Zeilentexte.
 */
object AnlageEur {
    // Einnahmen
    const val KU = "111"            // Betriebseinnahmen als Kleinunternehmer
    /**
     * Codes are strings so they match the entries of order and the values of expenseKz directly.
     */
    const val TAXABLE = "112"       // umsatzsteuerpflichtige Betriebseinnahmen
    const val TAX_FREE = "103"      // USt-freie/nicht steuerbare (§13b)
    const val VAT_RECEIVED = "140"  // vereinnahmte USt / unentgeltliche Wertabgaben
    const val VAT_REFUNDED = "141"  // vom Finanzamt erstattete USt
    const val PRIVATE_CAR = "106"   // private Kfz-Nutzung
    const val OTHER_WITHDRAWALS = "108"
    /**
     * In order, 185 and 186 come right before 183, after all mapped expense categories.
     */
    const val VAT_INPUT_PAID = "185"  // abziehbare Vorsteuerbeträge gezahlt
    const val VAT_PAID_TO_FA = "186"  // an das Finanzamt gezahlte USt
    /**
     * BUEROBEDARF and SONSTIGE_KOSTEN both map to this code in expenseKz, so both categories end
     * up on this line.
     */
    const val OTHER_EXPENSES = "183"
    /**
     * Neither sum code appears in order, so rank places 159 and 199 after every listed code, with
     * equal rank.
     */
    const val SUM_INCOME = "159"
    const val SUM_EXPENSES = "199"

    /** Einnahmen-Kennziffern mit Zeilentext. */
    val incomeLabels: Map<String, String> = linkedMapOf(
        KU to "Betriebseinnahmen als Kleinunternehmer",
        TAXABLE to "Umsatzsteuerpflichtige Betriebseinnahmen",
        TAX_FREE to "Umsatzsteuerfreie, nicht steuerbare Betriebseinnahmen, § 13b",
        VAT_RECEIVED to "Vereinnahmte Umsatzsteuer sowie USt auf unentgeltliche Wertabgaben",
        VAT_REFUNDED to "Vom Finanzamt erstattete Umsatzsteuer",
        PRIVATE_CAR to "Private Kfz-Nutzung",
        OTHER_WITHDRAWALS to "Sonstige Sach-, Nutzungs- und Leistungsentnahmen"
    )

    /** Ausgaben-Kategorie → Anlage-EÜR-KZ. */
    val expenseKz: Map<String, String> = mapOf(
        "WARENEINKAUF" to "100",
        "FREMDLEISTUNGEN" to "110",
        "PERSONAL" to "120",
        "ABSCHREIBUNGEN" to "130",
        "GWG" to "132",
        "RAUMKOSTEN" to "150",
        "BERATUNG" to "194",
        "REISEKOSTEN" to "221",
        "VERSICHERUNGEN" to "223",
        "WERBEKOSTEN" to "224",
        "SOFTWARE" to "228",
        "KOMMUNIKATION" to "280",
        "BUEROBEDARF" to "183",         // Sonstige unbeschränkt abziehbare BA
        "SONSTIGE_KOSTEN" to "183",     // Sonstige unbeschränkt abziehbare BA
        "KFZKOSTEN" to "147",
        "ZINSEN" to "234",
        "GEWERBESTEUER" to "217",
        "BEWIRTUNG" to "175"
    )

    /** Sortierreihenfolge der Kennziffern. */
    val order: List<String> = listOf(
        "111", "112", "103", "140", "141", "102", "106", "108",
        "100", "110", "120", "136", "131", "130", "132", "150",
        "151", "280", "221", "194", "222", "223", "228", "224",
        "234", "147", "175", "217", "185", "186", "183"
    )

    /** Position der Kennziffer in [order]; unbekannte Kennziffern kommen ans Ende. */
    fun rank(kz: String?): Int = order.indexOf(kz).let { if (it < 0) order.size else it }
}
