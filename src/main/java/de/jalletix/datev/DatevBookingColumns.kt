/*
 * Maps the DATEV booking batch columns to their fixed positions, lists which positions are written
 * in double quotes, and holds all header names in position order. The constants, the QUOTED
 * entries and the NAMES indexes all use the same zero-based positions, so NAMES[KONTO] is
 * NAMES[6], which is "Konto". The bookingColumn function in DatevColumns.kt looks a position up by
 * header name in NAMES, so reordering or renaming entries changes what it returns.
 */
package de.jalletix.datev

/**
 * Column positions and header names of the DATEV booking batch
 * ("Buchungsstapel").
 */
object DatevBookingColumns {
    /**
     * QUOTED does not contain 0, so the amount is written without quotes.
     */
    const val UMSATZ = 0 // amount, without debit/credit indicator
    /**
     * Position 1 is in QUOTED, so this indicator is quoted, unlike the amount before it.
     */
    const val SOLL_HABEN = 1 // debit/credit indicator
    /**
     * Position 2 is in QUOTED, so the currency code is quoted.
     */
    const val WKZ = 2 // currency of the amount
    /**
     * Positions 3 to 5 (Kurs, Basisumsatz, WKZ Basisumsatz) have no constant here; of those, only
     * 5 is quoted.
     */
    const val KONTO = 6 // account
    /**
     * The header for this column says it holds the counter account without the booking key, which
     * has its own column at position 8.
     */
    const val GEGENKONTO = 7 // counter account
    const val BU_SCHLUESSEL = 8 // booking key
    /**
     * Position 9 is not in QUOTED, so the date is written without quotes.
     */
    const val BELEGDATUM = 9 // document date
    /**
     * Positions 10 and 11 are both in QUOTED.
     */
    const val BELEGFELD1 = 10 // document field 1
    const val BELEGFELD2 = 11 // document field 2
    /**
     * Position 12 (Skonto) has no constant and is not quoted.
     */
    const val BUCHUNGSTEXT = 13 // booking text
    const val BELEGLINK = 19 // document link
    /**
     * Marks the start of the quoted range 20..35, which holds eight Art/Inhalt pairs. Art n sits
     * at 20 + 2(n−1) and Inhalt n at the position after it, so Art 8 is at 34 and Inhalt 8 is at
     * 35.
     */
    const val BELEGINFO_ART_1 = 20 // first document info type

    /** Column positions whose values are written in double quotes. */
    val QUOTED = setOf(1, 2, 5, 10, 11, 13, 19) + (20..35)

    /** All 125 header names, in column position order (index 0..124). */
    val NAMES = listOf(
        "Umsatz (ohne Soll/Haben-Kz)", "Soll/Haben-Kennzeichen", "WKZ Umsatz",
        "Kurs", "Basisumsatz", "WKZ Basisumsatz", "Konto",
        "Gegenkonto (ohne BU-Schlüssel)", "BU-Schlüssel", "Belegdatum",
        "Belegfeld 1", "Belegfeld 2", "Skonto", "Buchungstext",
        "Postensperre", "Diverse Adressnummer", "Geschäftspartnerbank",
        "Sachverhalt", "Zinssperre", "Beleglink",
        "Beleginfo – Art 1", "Beleginfo – Inhalt 1", "Beleginfo – Art 2",
        "Beleginfo – Inhalt 2", "Beleginfo – Art 3", "Beleginfo – Inhalt 3",
        "Beleginfo – Art 4", "Beleginfo – Inhalt 4", "Beleginfo – Art 5",
        "Beleginfo – Inhalt 5", "Beleginfo – Art 6", "Beleginfo – Inhalt 6",
        "Beleginfo – Art 7", "Beleginfo – Inhalt 7", "Beleginfo – Art 8",
        "Beleginfo – Inhalt 8", "KOST1 – Kostenstelle", "KOST2 – Kostenstelle",
        "Kost Menge", "EU-Land u. USt-IdNr.", "EU-Steuersatz",
        "Abw. Versteuerungsart", "Sachverhalt L+L", "Funktionsergänzung L+L",
        "BU 49 Hauptfunktionstyp", "BU 49 Hauptfunktionsnummer",
        "BU 49 Funktionsergänzung", "Zusatzinformation – Art 1",
        "Zusatzinformation – Inhalt 1", "Zusatzinformation – Art 2",
        "Zusatzinformation – Inhalt 2", "Zusatzinformation – Art 3",
        "Zusatzinformation – Inhalt 3", "Zusatzinformation – Art 4",
        "Zusatzinformation – Inhalt 4", "Zusatzinformation – Art 5",
        "Zusatzinformation – Inhalt 5", "Zusatzinformation – Art 6",
        "Zusatzinformation – Inhalt 6", "Zusatzinformation – Art 7",
        "Zusatzinformation – Inhalt 7", "Zusatzinformation – Art 8",
        "Zusatzinformation – Inhalt 8", "Zusatzinformation – Art 9",
        "Zusatzinformation – Inhalt 9", "Zusatzinformation – Art 10",
        "Zusatzinformation – Inhalt 10", "Zusatzinformation – Art 11",
        "Zusatzinformation – Inhalt 11", "Zusatzinformation – Art 12",
        "Zusatzinformation – Inhalt 12", "Zusatzinformation – Art 13",
        "Zusatzinformation – Inhalt 13", "Zusatzinformation – Art 14",
        "Zusatzinformation – Inhalt 14", "Zusatzinformation – Art 15",
        "Zusatzinformation – Inhalt 15", "Zusatzinformation – Art 16",
        "Zusatzinformation – Inhalt 16", "Zusatzinformation – Art 17",
        "Zusatzinformation – Inhalt 17", "Zusatzinformation – Art 18",
        "Zusatzinformation – Inhalt 18", "Zusatzinformation – Art 19",
        "Zusatzinformation – Inhalt 19", "Zusatzinformation – Art 20",
        "Zusatzinformation – Inhalt 20", "Stück", "Gewicht", "Zahlweise",
        "Forderungsart", "Veranlagungsjahr", "Zugeordnete Fälligkeit",
        "Skontotyp", "Auftragsnummer", "Buchungstyp",
        "USt-Schlüssel (Anzahlungen)", "EU-Mitgliedstaat (Anzahlungen)",
        "Sachverhalt L+L (Anzahlungen)", "EU-Steuersatz (Anzahlungen)",
        "Erlöskonto (Anzahlungen)", "Herkunft-Kz", "Leerfeld", "KOST-Datum",
        "SEPA-Mandatsreferenz", "Skontosperre", "Gesellschaftername",
        "Beteiligtennummer", "Identifikationsnummer", "Zeichnernummer",
        "Postensperre bis", "Bezeichnung", "Kennzeichen", "Festschreibung",
        "Leistungsdatum", "Datum Zuord.", "Fälligkeit", "Generalumkehr",
        "Steuersatz", "Land", "Abrechnungsreferent", "BVV-Position",
        "EU-Mitgliedstaat u. UStID (Ursprung)", "EU-Steuersatz (Ursprung)",
        "Abw. Skontokonto"
    )
}
