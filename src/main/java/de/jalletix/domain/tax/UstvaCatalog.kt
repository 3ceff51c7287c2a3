/*
 * Holds the fixed catalogue of UStVA Kennzahl rows: out builds output rows keyed by base code, and
 * inp builds input rows keyed by tax code. A map built once from rows serves lookups, byKey makes
 * a placeholder row for unlisted keys, and order ranks keys by row position.
 */
package de.jalletix.domain.tax

object UstvaCatalog {
    /**
     * Key and tax code of the final row, an input entry.
     */
    const val SPECIAL_PREPAYMENT_KZ = "39"
    /**
     * Not a key in rows, so byKey returns a placeholder for it and order gives 20 + 83 = 103.
     */
    const val RESULT_KZ = "83"
    const val RESULT_LABEL = "Verbleibende Umsatzsteuer-Vorauszahlung"

    // Fixed display order; [order] ranks keys by their position here.
    val rows: List<UstvaKz> = listOf(
        out("81", null, "Steuerpflichtige Umsätze 19 %", always = true),
        out("86", null, "Steuerpflichtige Umsätze 7 %", always = true),
        out("35", "36", "Umsätze zu anderen Steuersätzen (16 % / 5 %)"),
        out("87", null, "Umsätze mit Nullsteuersatz (§ 12 Abs. 3 UStG)"),
        out("41", null, "Innergemeinschaftliche Lieferungen (steuerfrei)"),
        out("43", null, "Weitere steuerfreie Umsätze mit Vorsteuerabzug (u. a. Ausfuhr)"),
        out("48", null, "Steuerfreie Umsätze ohne Vorsteuerabzug"),
        out("21", null, "Nicht steuerbare sonstige Leistungen im übrigen EU-Gebiet"),
        out("45", null, "Übrige nicht steuerbare Umsätze"),
        out("89", null, "Innergemeinschaftliche Erwerbe 19 %"),
        out("93", null, "Innergemeinschaftliche Erwerbe 7 %"),
        out("46", "47", "Leistungen nach § 13b (als Empfänger)", always = true),
        out("84", "85", "Andere Leistungen nach § 13b Abs. 2 (als Empfänger)"),
        out("60", null, "Umsätze, für die der Leistungsempfänger die Steuer schuldet"),
        inp("66", "Abziehbare Vorsteuerbeträge", always = true),
        inp("61", "Vorsteuer aus innergemeinschaftlichen Erwerben"),
        inp("62", "Entstandene Einfuhrumsatzsteuer"),
        inp("67", "Vorsteuer aus Leistungen nach § 13b", always = true),
        UstvaKz(
            key = "69",
            baseKz = null,
            taxKz = "69",
            label = "In Rechnungen unrichtig oder unberechtigt ausgewiesene Steuer (§ 14c UStG)",
            direction = UstvaDirection.OUTPUT,
            alwaysShow = false,
        ),
        UstvaKz(
            key = SPECIAL_PREPAYMENT_KZ,
            baseKz = null,
            taxKz = SPECIAL_PREPAYMENT_KZ,
            label = "Abzug der festgesetzten Sondervorauszahlung (Dauerfristverlängerung)",
            direction = UstvaDirection.INPUT,
            alwaysShow = false,
        ),
    )

    /**
     * Every member is a key in rows, so byKey returns catalogue entries for them.
     */
    val OWED_WITHOUT_LIABILITY: Set<String> = setOf("46", "84", "89", "93", "69")

    /**
     * All 20 keys in rows are distinct, so the map keeps every row.
     */
    private val byKey = rows.associateBy { it.key }

    /**
     * Unknown keys get a fresh output row with baseKz equal to the key and no tax code; nothing is
     * cached.
     */
    fun byKey(key: String): UstvaKz = byKey[key] ?: UstvaKz(
        key = key,
        baseKz = key,
        taxKz = null,
        label = "Kennzahl $key",
        direction = UstvaDirection.OUTPUT,
        alwaysShow = false,
    )

    // Sort key: position in [rows]; unknown keys sort after all rows, by their numeric value.
    fun order(key: String): Int {
        val index = rows.indexOfFirst { it.key == key }
        // With 20 rows, key "60" returns 13, "99" returns 119, and a non-numeric key returns 20.
        return if (index < 0) rows.size + (key.toIntOrNull() ?: 0) else index
    }

    /**
     * Output rows reuse the base code as key; the tax code may be null, as for "81".
     */
    private fun out(base: String, tax: String?, label: String, always: Boolean = false) =
        UstvaKz(base, base, tax, label, UstvaDirection.OUTPUT, always)

    /**
     * Input rows carry only a tax code, which doubles as key.
     */
    private fun inp(tax: String, label: String, always: Boolean = false) =
        UstvaKz(tax, null, tax, label, UstvaDirection.INPUT, always)
}
