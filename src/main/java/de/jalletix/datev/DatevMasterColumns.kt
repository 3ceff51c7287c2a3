/*
 * Gives names to the 0-based positions of fields in the DATEV debtor/creditor master-data record,
 * lists all 254 header texts, and sets length limits for some fields. Each constant is the
 * position of its header in NAMES. For example, NAMES[EU_USTID] is "EU-USt-IdNr." and
 * NAMES[IBAN_1] is "IBAN 1". MAX_LENGTH uses 22 of the 30 constants as keys, so looking up a
 * column outside those 22 gives null, not a limit. Only some positions have a constant; the others
 * can be reached only through NAMES.
 */
package de.jalletix.datev

/**
 * 0-basierte Spaltenindizes des DATEV-Debitoren/Kreditoren-Stammdatenformats
 * (254 Spalten). Etwa: 8 = EU-Land, 9 = USt-IdNr, 14 = Adressart,
 * 15/17/18/19 = Adresse.
 */
object DatevMasterColumns {
    /**
     * First column of every record. It is not a key in MAX_LENGTH, so it has no length limit here.
     */
    const val KONTO = 0
    /**
     * Index 2 ("Unternehmensgegenstand") has no constant. The company name may be up to 50
     * characters.
     */
    const val NAME_UNTERNEHMEN = 1
    /**
     * The person's surname and first name (3 and 4) are limited to 30 characters each. The company
     * name and the no-type name (5) allow 50.
     */
    const val NAME_PERSON = 3
    const val VORNAME_PERSON = 4
    const val NAME_OHNE_ANGABE = 5
    /**
     * Has no entry in MAX_LENGTH, like KONTO and ADRESSART.
     */
    const val ADRESSATTYP = 6
    const val KURZBEZEICHNUNG = 7
    /**
     * EU_LAND, LAND and LAENDERKENNZEICHEN_1 all allow 2 characters. The VAT ID at 9 allows 13.
     */
    const val EU_LAND = 8
    const val EU_USTID = 9
    /**
     * Indices 10 to 13 (salutation and title fields) have no constants, so the numbering jumps
     * from 9 to 14.
     */
    const val ADRESSART = 14
    const val STRASSE = 15
    /**
     * Index 16 ("Postfach") lies between STRASSE and PLZ and has no constant. PLZ allows 10
     * characters.
     */
    const val PLZ = 17
    const val ORT = 18
    const val LAND = 19
    /**
     * Limited to 36 characters, the same as STRASSE.
     */
    const val ADRESSZUSATZ = 21
    /**
     * TELEFON, EMAIL and INTERNET are each followed by a remark column. That is why they sit at
     * 28, 32 and 34, and each allows 60 characters.
     */
    const val TELEFON = 28
    const val EMAIL = 32
    const val INTERNET = 34
    /**
     * The first bank block runs from index 40 to 50 (11 columns), and blocks 2 to 5 follow in the
     * same layout. For example, "IBAN 2" is at 44 + 11 = 55. Only block 1 has constants.
     */
    const val BANKBEZEICHNUNG_1 = 41
    const val LAENDERKENNZEICHEN_1 = 43
    /**
     * IBAN allows 34 characters. Index 45 is an empty field ("Leerfeld 1") before SWIFT at 46,
     * which allows 11.
     */
    const val IBAN_1 = 44
    const val SWIFT_1 = 46
    /**
     * The main-bank flag of block 1 has no length limit in MAX_LENGTH.
     */
    const val HAUPTBANKVERBINDUNG_1 = 48
    /**
     * KUNDENNUMMER, STEUERNUMMER and SPRACHE are consecutive (98, 99, 100). Their limits are 15,
     * 20 and none.
     */
    const val KUNDENNUMMER = 98
    const val STEUERNUMMER = 99
    const val SPRACHE = 100
    /**
     * ZAHLUNGSBEDINGUNG and FAELLIGKEIT_DEBITOR have no length limits.
     */
    const val ZAHLUNGSBEDINGUNG = 108
    const val FAELLIGKEIT_DEBITOR = 109
    /**
     * Index 110 (debtor discount percentage) has no constant, so the numbering goes from 109 to
     * 111.
     */
    const val KREDITOREN_ZIEL_1 = 111
    /**
     * Comes right after bank blocks 6 to 10, which end at index 218. It allows 15 characters.
     * NAMES continues past this constant up to index 253.
     */
    const val NUMMER_FREMDSYSTEM = 219

    // Die 254 Feldnamen (exakt wie im Header).
    val NAMES: List<String> = listOf(
        "Konto", "Name (Adressatentyp Unternehmen)", "Unternehmensgegenstand",
        "Name (Adressatentyp natürl. Person)", "Vorname (Adressatentyp natürl. Person)",
        "Name (Adressatentyp keine Angabe)", "Adressatentyp", "Kurzbezeichnung",
        "EU-Land", "EU-USt-IdNr.", "Anrede", "Titel/Akad. Grad", "Adelstitel",
        "Namensvorsatz", "Adressart", "Straße", "Postfach", "Postleitzahl", "Ort",
        "Land", "Versandzusatz", "Adresszusatz", "Abweichende Anrede",
        "Abw. Zustellbezeichnung 1", "Abw. Zustellbezeichnung 2",
        "Kennz. Korrespondenzadresse", "Adresse Gültig von", "Adresse Gültig bis",
        "Telefon", "Bemerkung (Telefon)", "Telefon Geschäftsleitung",
        "Bemerkung (Telefon GL)", "E-Mail", "Bemerkung (E-Mail)", "Internet",
        "Bemerkung (Internet)", "Fax", "Bemerkung (Fax)", "Sonstige",
        "Bemerkung (Sonstige)", "Bankleitzahl 1", "Bankbezeichnung 1",
        "Bankkonto-Nummer 1", "Länderkennzeichen 1", "IBAN 1", "Leerfeld 1",
        "SWIFT-Code 1", "Abw. Kontoinhaber 1", "Kennz. Haupt-Bankverb. 1",
        "Bankverb. 1 Gültig von", "Bankverb. 1 Gültig bis", "Bankleitzahl 2",
        "Bankbezeichnung 2", "Bankkonto-Nummer 2", "Länderkennzeichen 2", "IBAN 2",
        "Leerfeld 2", "SWIFT-Code 2", "Abw. Kontoinhaber 2",
        "Kennz. Haupt-Bankverb. 2", "Bankverb. 2 Gültig von", "Bankverb. 2 Gültig bis",
        "Bankleitzahl 3", "Bankbezeichnung 3", "Bankkonto-Nummer 3",
        "Länderkennzeichen 3", "IBAN 3", "Leerfeld 3", "SWIFT-Code 3",
        "Abw. Kontoinhaber 3", "Kennz. Haupt-Bankverb. 3", "Bankverb. 3 Gültig von",
        "Bankverb. 3 Gültig bis", "Bankleitzahl 4", "Bankbezeichnung 4",
        "Bankkonto-Nummer 4", "Länderkennzeichen 4", "IBAN 4", "Leerfeld 4",
        "SWIFT-Code 4", "Abw. Kontoinhaber 4", "Kennz. Haupt-Bankverb. 4",
        "Bankverb. 4 Gültig von", "Bankverb. 4 Gültig bis", "Bankleitzahl 5",
        "Bankbezeichnung 5", "Bankkonto-Nummer 5", "Länderkennzeichen 5", "IBAN 5",
        "Leerfeld 5", "SWIFT-Code 5", "Abw. Kontoinhaber 5",
        "Kennz. Haupt-Bankverb. 5", "Bankverb. 5 Gültig von", "Bankverb. 5 Gültig bis",
        "Leerfeld 11", "Briefanrede", "Grußformel", "Kundennummer", "Steuernummer",
        "Sprache", "Ansprechpartner", "Vertreter", "Sachbearbeiter", "Diverse-Konto",
        "Ausgabeziel", "Währungssteuerung", "Kreditlimit (Debitor)", "Zahlungsbedingung",
        "Fälligkeit in Tagen (Debitor)", "Skonto in Prozent (Debitor)",
        "Kreditoren-Ziel 1 (Tage)", "Kreditoren-Skonto 1 (%)", "Kreditoren-Ziel 2 (Tage)",
        "Kreditoren-Skonto 2 (%)", "Kreditoren-Ziel 3 Brutto (Tage)",
        "Kreditoren-Ziel 4 (Tage)", "Kreditoren-Skonto 4 (%)",
        "Kreditoren-Ziel 5 (Tage)", "Kreditoren-Skonto 5 (%)", "Mahnung",
        "Kontoauszug", "Mahntext", "Mahntext 2", "Mahntext 3", "Kontoauszugstext",
        "Mahnlimit Betrag", "Mahnlimit %", "Zinsberechnung", "Mahnzinssatz 1",
        "Mahnzinssatz 2", "Mahnzinssatz 3", "Lastschrift", "Verfahren", "Mandantenbank",
        "Zahlungsträger", "Indiv. Feld 1", "Indiv. Feld 2", "Indiv. Feld 3",
        "Indiv. Feld 4", "Indiv. Feld 5", "Indiv. Feld 6", "Indiv. Feld 7",
        "Indiv. Feld 8", "Indiv. Feld 9", "Indiv. Feld 10", "Indiv. Feld 11",
        "Indiv. Feld 12", "Indiv. Feld 13", "Indiv. Feld 14", "Indiv. Feld 15",
        "Abweichende Anrede (Rechnungsadresse)", "Adressart (Rechnungsadresse)",
        "Straße (Rechnungsadresse)", "Postfach (Rechnungsadresse)",
        "Postleitzahl (Rechnungsadresse)", "Ort (Rechnungsadresse)",
        "Land (Rechnungsadresse)", "Versandzusatz (Rechnungsadresse)",
        "Adresszusatz (Rechnungsadresse)", "Abw. Zustellbezeichnung 1 (Rechnungsadresse)",
        "Abw. Zustellbezeichnung 2 (Rechnungsadresse)",
        "Adresse Gültig von (Rechnungsadresse)", "Adresse Gültig bis (Rechnungsadresse)",
        "Bankleitzahl 6", "Bankbezeichnung 6", "Bankkonto-Nummer 6",
        "Länderkennzeichen 6", "IBAN 6", "Leerfeld 6", "SWIFT-Code 6",
        "Abw. Kontoinhaber 6", "Kennz. Haupt-Bankverb. 6", "Bankverb. 6 Gültig von",
        "Bankverb. 6 Gültig bis", "Bankleitzahl 7", "Bankbezeichnung 7",
        "Bankkonto-Nummer 7", "Länderkennzeichen 7", "IBAN 7", "Leerfeld 7",
        "SWIFT-Code 7", "Abw. Kontoinhaber 7", "Kennz. Haupt-Bankverb. 7",
        "Bankverb. 7 Gültig von", "Bankverb. 7 Gültig bis", "Bankleitzahl 8",
        "Bankbezeichnung 8", "Bankkonto-Nummer 8", "Länderkennzeichen 8", "IBAN 8",
        "Leerfeld 8", "SWIFT-Code 8", "Abw. Kontoinhaber 8",
        "Kennz. Haupt-Bankverb. 8", "Bankverb. 8 Gültig von", "Bankverb. 8 Gültig bis",
        "Bankleitzahl 9", "Bankbezeichnung 9", "Bankkonto-Nummer 9",
        "Länderkennzeichen 9", "IBAN 9", "Leerfeld 9", "SWIFT-Code 9",
        "Abw. Kontoinhaber 9", "Kennz. Haupt-Bankverb. 9", "Bankverb. 9 Gültig von",
        "Bankverb. 9 Gültig bis", "Bankleitzahl 10", "Bankbezeichnung 10",
        "Bankkonto-Nummer 10", "Länderkennzeichen 10", "IBAN 10", "Leerfeld 10",
        "SWIFT-Code 10", "Abw. Kontoinhaber 10", "Kennz. Haupt-Bankverb. 10",
        "Bankverb. 10 Gültig von", "Bankverb. 10 Gültig bis", "Nummer Fremdsystem",
        "Insolvent", "SEPA-Mandatsreferenz 1", "SEPA-Mandatsreferenz 2",
        "SEPA-Mandatsreferenz 3", "SEPA-Mandatsreferenz 4", "SEPA-Mandatsreferenz 5",
        "SEPA-Mandatsreferenz 6", "SEPA-Mandatsreferenz 7", "SEPA-Mandatsreferenz 8",
        "SEPA-Mandatsreferenz 9", "SEPA-Mandatsreferenz 10",
        "Verknüpftes OPOS-Konto", "Mahnsperre bis", "Lastschriftsperre bis",
        "Zahlungssperre bis", "Gebührenberechnung", "Mahngebühr 1", "Mahngebühr 2",
        "Mahngebühr 3", "Pauschalberechnung", "Verzugspauschale 1",
        "Verzugspauschale 2", "Verzugspauschale 3", "Alternativer Suchname",
        "Status", "Anschrift manuell geändert (Korrespondenzadresse)",
        "Anschrift individuell (Korrespondenzadresse)",
        "Anschrift manuell geändert (Rechnungsadresse)",
        "Anschrift individuell (Rechnungsadresse)", "Fristberechnung bei Debitor",
        "Mahnfrist 1", "Mahnfrist 2", "Mahnfrist 3", "Letzte Frist",
    )

    /** Maximale DATEV-Feldlänge je Spalte (Stammdaten-Format). */
    val MAX_LENGTH: Map<Int, Int> = mapOf(
        NAME_UNTERNEHMEN to 50,
        NAME_PERSON to 30,
        VORNAME_PERSON to 30,
        NAME_OHNE_ANGABE to 50,
        KURZBEZEICHNUNG to 15,
        EU_LAND to 2,
        EU_USTID to 13,
        STRASSE to 36,
        PLZ to 10,
        ORT to 30,
        LAND to 2,
        ADRESSZUSATZ to 36,
        TELEFON to 60,
        EMAIL to 60,
        INTERNET to 60,
        BANKBEZEICHNUNG_1 to 30,
        LAENDERKENNZEICHEN_1 to 2,
        IBAN_1 to 34,
        SWIFT_1 to 11,
        KUNDENNUMMER to 15,
        STEUERNUMMER to 20,
        NUMMER_FREMDSYSTEM to 15,
    )
}
