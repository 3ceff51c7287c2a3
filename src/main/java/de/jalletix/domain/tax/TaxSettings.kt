package de.jalletix.domain.tax

/**
 * Die USt-Besonderheiten pro Firma, gespeichert in der Tabelle `tax_settings`.
 */
data class TaxSettings(
    /** Für diese Firma läuft die Dauerfristverlängerung. */
    val dauerfristverlaengerung: Boolean = false,
    /** Gezahlte Sondervorauszahlung in Cent. */
    val sondervorauszahlungCents: Long? = null,
    /** DATEV-Festschreibung ist aktiv. */
    val datevFestschreibung: Boolean = false,
)
