package de.jalletix.domain.reporting

/**
 * Die deutschen Beschriftungen für Ausgaben-Kategorien und Steuerschlüssel in den Berichten.
 */
object ReportLabels {
    // EÜR-Kategorieschlüssel und ihre Bezeichnungen.
    private val expenseLabels = mapOf(
        "WARENEINKAUF" to "Wareneingang",
        "FREMDLEISTUNGEN" to "Fremdleistungen",
        "KFZKOSTEN" to "Fahrzeugkosten",
        "GWG" to "Werkzeuge & GWG",
        "VERSICHERUNGEN" to "Versicherungen",
        "SOFTWARE" to "Software & EDV",
        "SONSTIGE_KOSTEN" to "Sonstige Kosten",
        "BUEROBEDARF" to "Bürobedarf",
        "KOMMUNIKATION" to "Telefon & Internet",
        "ABSCHREIBUNGEN" to "Abschreibungen",
        "BERATUNG" to "Beratung & Buchführung",
        "BEWIRTUNG" to "Bewirtung",
        "GEWERBESTEUER" to "Gewerbesteuer",
        "PERSONAL" to "Personalkosten",
        "RAUMKOSTEN" to "Raumkosten",
        "REISEKOSTEN" to "Reisekosten",
        "WERBEKOSTEN" to "Werbekosten",
        "ZINSEN" to "Zinsen & Finanzierung",
        "NICHT_ABZUGSFAEHIG" to "Nicht abzugsfähige Ausgaben",
    )

    /** Steuerschlüssel mit Kürzel und Bezeichnung für den Bericht. Unbekannte Schlüssel
     * erscheinen unverändert. */
    private val taxTypes = mapOf(
        "UST19" to TaxType("UST19", "19 %"),
        "UST7" to TaxType("UST7", "7 %"),
        "REVERSE_CHARGE_PERFORMER" to TaxType("13B", "§ 13b"),
        "INNERGEM_LIEFERUNG" to TaxType("IGL", "Innergemeinschaftliche Lieferung"),
        "AUSFUHR" to TaxType("EXPORT", "Ausfuhrlieferung"),
        "EU_SONSTIGE_LEISTUNG" to TaxType("EULEISTUNG", "EU-Leistung"),
        "KLEINUNTERNEHMER" to TaxType("KLEIN", "Kleinunternehmer"),
        "STEUERFREI_4_8FF" to TaxType("FREI", "Steuerfrei"),
        "STEUERFREI_MIT_VST" to TaxType("FREI", "Steuerfrei"),
        "PV_NULLSTEUERSATZ" to TaxType("PV0", "0 % (Photovoltaik)"),
        "NICHT_STEUERBAR" to TaxType("NICHTSTEUERBAR", "Nicht steuerbar"),
    )

    /** Steht für Buchungen ohne Steuerschlüssel. */
    val NO_TAX_CODE = TaxType("NONE", "Ohne Steuerschlüssel")

    /** Kategorieschlüssel für nicht abzugsfähige Ausgaben. */
    const val NON_DEDUCTIBLE = "NICHT_ABZUGSFAEHIG"

    /** Kategorieschlüssel für sonstige Einnahmen. */
    const val OTHER_INCOME = "SONSTIGE"

    /** Der bekannte Kategorieschlüssel oder, wenn er unbekannt oder nicht gesetzt ist,
     * "SONSTIGE_KOSTEN". */
    fun expenseCategoryKey(euerCategory: String?): String = when {
        // The null check comes first, so only a non-null key is looked up. Null or unknown keys
        // fall back to SONSTIGE_KOSTEN, so the result always has an entry in expenseLabels.
        // NICHT_ABZUGSFAEHIG is a known key and passes through unchanged.
        euerCategory != null && euerCategory in expenseLabels -> euerCategory
        else -> "SONSTIGE_KOSTEN"
    }

    /** Die Bezeichnung einer Kategorie; unbekannte Schlüssel heißen "Sonstige Kosten". */
    fun expenseCategoryLabel(key: String): String =
        expenseLabels[key] ?: "Sonstige Kosten"

    /** Steuerschlüssel für Bericht/Anzeige-Beschriftung. */
    fun taxType(taxCode: String?): TaxType = when {
        // Null gives NO_TAX_CODE. An unknown code appears as both short form and label, so "XYZ"
        // becomes TaxType("XYZ", "XYZ"). Several codes share one result: both exempt codes give
        // FREI/Steuerfrei, so a TaxType does not tell which code it came from.
        taxCode == null -> NO_TAX_CODE
        else -> taxTypes[taxCode] ?: TaxType(taxCode, taxCode)
    }
}
