package de.jalletix.domain.accounting

/**
 * Stable codes for postings generated with a fixed tax treatment.
 */
object TaxCodes {
    // plain rate codes
    const val UST_REGULAR = "UST19"
    const val UST_REDUCED = "UST7"
    const val VST_REGULAR = "VST19"
    const val VST_REDUCED = "VST7"

    // steuerfrei / ohne USt
    const val KLEINUNTERNEHMER = "KLEINUNTERNEHMER"
    /**
     * The value differs from the constant name. Other code sees only the string, so keep the
     * string unchanged.
     */
    const val STEUERFREI_OHNE_VST = "STEUERFREI_4_8FF"
    const val STEUERFREI_MIT_VST = "STEUERFREI_MIT_VST"
    const val AUSFUHR = "AUSFUHR" // export to a third country
    const val INNERGEM_LIEFERUNG = "INNERGEM_LIEFERUNG"
    const val EU_SONSTIGE_LEISTUNG = "EU_SONSTIGE_LEISTUNG"
    const val REVERSE_CHARGE_PERFORMER = "REVERSE_CHARGE_PERFORMER"

    // innergemeinschaftlicher Erwerb (goods acquired from another EU state)
    const val INNERGEM_ERWERB_19 = "INNERGEM_ERWERB_19"
    const val INNERGEM_ERWERB_7 = "INNERGEM_ERWERB_7"
    const val VST_INNERGEM_ERWERB_19 = "VST_INNERGEM_ERWERB_19"
    const val VST_INNERGEM_ERWERB_7 = "VST_INNERGEM_ERWERB_7"

    // Umkehrung der Steuerschuldnerschaft (reverse charge)
    const val RC_EU_LEISTUNG_19 = "REVERSE_CHARGE_EU_LEISTUNG_19"
    /**
     * The value says RECIPIENT, not INLAND. The string, not the name, is the stable code.
     */
    const val RC_INLAND_19 = "REVERSE_CHARGE_RECIPIENT_19"
    /**
     * Has no rate suffix, unlike VST_13B_7. Keep the string unchanged.
     */
    const val VST_13B = "VST_13B"
    const val RC_EU_LEISTUNG_7 = "REVERSE_CHARGE_EU_LEISTUNG_7"
    const val RC_INLAND_7 = "REVERSE_CHARGE_RECIPIENT_7"
    const val VST_13B_7 = "VST_13B_7"
    // Nullsteuersatz für Photovoltaikanlagen
    const val PV_NULLSTEUERSATZ = "PV_NULLSTEUERSATZ"

    // nicht steuerbar
    const val NICHT_STEUERBAR = "NICHT_STEUERBAR"
    /**
     * The value is the abbreviation EUST, not the constant name.
     */
    const val EINFUHRUMSATZSTEUER = "EUST"

    // §14c UStG: unzutreffend ausgewiesene Umsatzsteuer
    const val UST_14C = "UST_14C"
}
