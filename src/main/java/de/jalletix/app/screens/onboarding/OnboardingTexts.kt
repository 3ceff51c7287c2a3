/*
 * German UI texts for a six-step setup wizard, grouped by step from the welcome screen to
 * security, followed by navigation, completion and validation texts. The two lists stepLabels and
 * heads each have six entries in step order, so index i belongs to step i + 1; heads[1] reads
 * "Schritt 2 von 6". Single strings are const val and are inlined where they are used, while the
 * lists stay val because collections cannot be compile-time constants.
 */
package de.jalletix.app.screens.onboarding

/**
 * Texte des Einrichtungs-Assistenten.
 */
object OnboardingTexts {

    /**
     * The same name is also written out literally inside heads[0] and adviserHint, so changing
     * appName does not update those texts.
     */
    const val appName = "JalleTix"
    const val localNote = "Alle Daten bleiben auf diesem Gerät. Kein Konto, keine Cloud."
    const val changeLater = "Jede Angabe ist später unter Einstellungen änderbar."

    /** Schrittbezeichnungen: Titel und Untertitel je Schritt. */
    val stepLabels = listOf(
        "Start" to "Neu oder übernehmen",
        "Firma" to "Name & Anschrift",
        "Steuer" to "Gewinnermittlung & USt",
        "Bank & Rechnung" to "Zahlung & Nummernkreis",
        "Daten übernehmen" to "Optional",
        "Sicherheit" to "Passwort & Sicherung"
    )

    /** Der Block über einem Schritt: Eyebrow, Überschrift, Einleitung. */
    val heads = listOf(
        Triple("Willkommen", "Wie möchten Sie starten?",
            "JalleTix läuft vollständig lokal. In etwa fünf Minuten ist Ihre Firma eingerichtet und die erste Rechnung kann raus."),
        Triple("Schritt 2 von 6", "Ihre Firma",
            "Diese Angaben erscheinen im Briefkopf jeder Rechnung und in der E-Rechnung (XRechnung / ZUGFeRD)."),
        Triple("Schritt 3 von 6", "Steuer & Buchhaltung",
            "Bestimmt Kontenrahmen, Umsatzsteuer-Ausweis und die Auswertungen. Bis zur ersten Buchung jederzeit änderbar."),
        Triple("Schritt 4 von 6", "Bank & Rechnungen",
            "Bankverbindung für den Zahlungshinweis und das Format Ihrer Rechnungsnummern."),
        Triple("Schritt 5 von 6", "Bestehende Daten übernehmen",
            "Optional. Sie können jede Liste auch später unter Einstellungen → Import einlesen."),
        Triple("Schritt 6 von 6", "Sicherheit",
            "Ihre Daten werden verschlüsselt auf diesem Gerät gespeichert. Mit diesem Passwort schützen Sie Ihre Sicherungen – ohne Passwort kann niemand, auch wir nicht, eine Sicherung öffnen.")
    )

    // --- Schritt 1 · Willkommen ---
    const val startNewTitle = "Neue Firma einrichten"
    /**
     * The welcome step offers three start options, each a Title and Sub pair, plus a separate demo
     * link.
     */
    const val startNewSub = "Geführt in sechs kurzen Schritten"
    const val startRestoreTitle = "Sicherung wiederherstellen"
    /**
     * The backup extension is part of the text itself and is not built from any constant here.
     */
    const val startRestoreSub = ".rdbackup-Datei von einem anderen Gerät öffnen"
    const val startSwitchTitle = "Aus anderer Software wechseln"
    const val startSwitchSub = "Kunden, Artikel und offene Posten per CSV oder DATEV übernehmen"
    const val demoLink = "Erst einmal ansehen? Demo-Firma mit Beispieldaten öffnen"

    // --- Schritt 2 · Firma ---
    const val fName = "Firmenname"
    /**
     * Constants ending in Ph hold sample or hint input rather than labels, for example a made-up
     * company name.
     */
    const val fNamePh = "z. B. Müller Elektro & Design"
    const val fLegal = "Rechtsform"
    const val fOwner = "Inhaber:in / Ansprechperson"
    const val fOwnerPh = "Vor- und Nachname"
    /**
     * One label covers the address, and the street, ZIP and city fields each get their own hint
     * text below it.
     */
    const val fAddress = "Anschrift"
    const val fStreetPh = "Straße und Hausnummer"
    const val fZipPh = "PLZ"
    const val fCityPh = "Ort"
    const val fEmail = "E-Mail"
    const val fEmailPh = "rechnung@firma.example"
    const val fPhone = "Telefon"
    /**
     * The leading middle dot makes this text a suffix that follows a field label; logoDropSub and
     * the two target subtitles use the same pattern.
     */
    const val optional = "· optional"

    // --- Schritt 3 · Steuer & Buchhaltung ---
    const val fMode = "Gewinnermittlung"
    const val modeEurTitle = "Einnahmen-Überschuss-Rechnung"
    const val modeEurSub = "EÜR · für Einzelunternehmen und Freiberufler"
    /**
     * Only the EÜR option has a tag; double-entry bookkeeping has none.
     */
    const val modeEurTag = "Empfohlen"
    const val modeDoubleTitle = "Doppelte Buchführung"
    const val modeDoubleSub = "Bilanz & GuV · für UG, GmbH oder bilanzierungspflichtige Firmen"
    const val fVat = "Umsatzsteuer"
    const val vatRegTitle = "Regelbesteuerung"
    const val vatRegSub = "Umsatzsteuer wird ausgewiesen und abgeführt"
    const val vatKleinTitle = "Kleinunternehmer"
    const val vatKleinSub = "§ 19 UStG · keine Umsatzsteuer auf Rechnungen"
    const val fChart = "Kontenrahmen"
    const val fTaxation = "Versteuerung"
    const val fTaxNo = "Steuernummer"
    const val fTaxNoPh = "214/5831/0927"
    const val fVatId = "USt-IdNr."
    const val fVatIdPh = "DE…"
    /**
     * Joining string literals with + is still a constant expression, which is why this split text
     * can be a const val.
     */
    const val adviserHint = "Unsicher? Stimmen Sie diese Angaben mit Ihrer Steuerberatung ab. " +
        "JalleTix exportiert später im DATEV-Format."
    const val adviserPh = "Steuerberatung (optional) · Name oder Kanzlei"

    // --- Schritt 4 · Bank & Rechnung ---
    const val fIban = "IBAN"
    /**
     * The sample follows the German layout of 22 characters (DE, two check digits, 18 digits),
     * shown in groups of four.
     */
    const val fIbanPh = "DE00 0000 0000 0000 0000 00"
    const val fBic = "BIC"
    const val fBicPh = "optional"
    const val fBank = "Bank"
    const val fBankPh = "z. B. Sparkasse Leipzig"
    const val fTerm = "Zahlungsziel"
    const val fSequence = "Nummernkreis"
    /**
     * The trailing space separates the prefix from whatever follows it.
     */
    const val nextPrefix = "Nächste: "
    const val fLogo = "Logo"
    const val logoDrop = "PNG oder JPG wählen"
    const val logoDropSub = "· erscheint oben rechts im Briefkopf"
    /**
     * logoRemove and remove currently hold the same text but stay separate, so either can be
     * changed alone.
     */
    const val logoRemove = "Entfernen"
    const val chooseFile = "Datei wählen"
    const val remove = "Entfernen"

    // --- Schritt 5 · bestehende Daten übernehmen ---
    const val importLater = "Folgt in einer späteren Version"
    const val nothingSelected = "Nichts ausgewählt"
    const val mappingNext = "Spalten werden nach der Einrichtung zugeordnet"

    // --- Schritt 6 · Sicherheit ---
    const val fPassword = "Sicherungs-Passwort"
    const val fPassword2 = "Wiederholen"
    /**
     * Five entries: index 0 is the neutral hint, and indexes 1 to 4 are ratings in rising order
     * from "Zu kurz" to "Stark".
     */
    val pwTexts = listOf("Mind. 10 Zeichen empfohlen", "Zu kurz", "Mittel", "Gut", "Stark")
    const val pwMatch = "Stimmt überein"
    const val pwDiffer = "Passwörter unterscheiden sich"
    const val fBackupTarget = "Speicherort der Sicherungen"
    /**
     * There are two texts for the local target, one for a Mac and one for a PC.
     */
    const val targetThisMac = "Dieser Mac"
    const val targetThisPc = "Dieser PC"
    const val targetExternal = "Externes Laufwerk"
    const val targetExternalSub = "Ordner auf dem Laufwerk wählen"
    const val targetNetwork = "Netzlaufwerk"
    const val targetNetworkSub = "SMB oder NAS im Büronetz wählen"
    const val autoBackup = "Täglich und beim Beenden automatisch sichern"
    /**
     * This repeats the warning from heads[5] that a backup cannot be restored without the
     * password.
     */
    const val keyNote = "Bewahren Sie das Passwort sicher auf. Ohne dieses Passwort lässt sich eine " +
        "Sicherung nicht wiederherstellen – auch nicht durch uns."

    // --- Übergänge / dauerhafte Hinweise ---
    const val back = "Zurück"
    const val skip = "Überspringen"
    const val next = "Weiter"
    const val finish = "Einrichtung abschließen"
    /**
     * Progress text shown in place of the finish label; the trailing ellipsis is a single
     * character.
     */
    const val creating = "Wird eingerichtet …"
    const val doneTitle = "Alles eingerichtet."
    const val doneLede = "Ihre Firma ist angelegt, die Daten sind verschlüsselt und die Sicherung " +
        "ist eingerichtet."
    const val firstInvoice = "Erste Rechnung schreiben"
    const val toDashboard = "Zum Dashboard"
    const val importsTitle = "Ausgewählte Daten zuordnen"
    const val cancel = "Abbrechen"
    /**
     * The upper case is written into the constant and is not applied through styling.
     */
    const val preview = "VORSCHAU"
    const val previewLive = "aktualisiert live"
    const val invalidEmail = "Bitte eine gültige E-Mail-Adresse eingeben."
    /**
     * The message names the expected format, DE followed by nine digits.
     */
    const val invalidVatId = "Die USt-IdNr. ist ungültig (Format DE + 9 Ziffern)."
    /**
     * This message refers specifically to a failed check-digit test, not to a wrong length or
     * wrong characters.
     */
    const val invalidIban = "Die IBAN ist ungültig (Prüfziffer stimmt nicht)."
    const val invalidBic = "Der BIC ist ungültig."
}
