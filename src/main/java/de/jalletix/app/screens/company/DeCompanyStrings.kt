/*
 * Supplies the German text for a multi-step company setup flow as one singleton that implements
 * CompanyStringsSpec, so callers read the labels through the interface. Entries are grouped by
 * step in the same order as the step names: company data, tax, accounting, bank, documents, tax
 * adviser, import and a closing screen. All members are fixed strings except stepOfLabel and
 * nextPreviewLabel, which build text from their arguments. Because the object is internal, it is
 * visible only within its module.
 */
package de.jalletix.app.screens.company

internal object DeCompanyStrings : CompanyStringsSpec {
    override val wizardBack: String = "Zurück"
    override val wizardNext: String = "Weiter"
    override val wizardFinish: String = "Fertig"

    override val stepFirma: String = "Firma"
    override val stepSteuer: String = "Steuer"
    override val stepBuchhaltung: String = "Buchhaltung"
    override val stepBank: String = "Bank"
    override val stepDokumente: String = "Dokumente"
    override val stepSteuerberatung: String = "Steuerberatung"
    override val stepImport: String = "Daten importieren"
    /**
     * Both numbers are inserted without checks, so stepOfLabel(2, 7) yields "Schritt 2 von 7"; the
     * caller decides whether steps count from one.
     */
    override fun stepOfLabel(step: Int, total: Int): String = "Schritt $step von $total"

    override val fieldName: String = "Anzeigename"
    override val fieldLegalName: String = "Vollständiger Firmenname"
    override val fieldLegalForm: String = "Rechtsform"
    override val fieldOwner: String = "Inhaber/in"
    override val fieldStreet: String = "Straße und Hausnummer"
    override val fieldPostalCode: String = "PLZ"
    override val fieldCity: String = "Ort"
    override val fieldCountry: String = "Land"
    override val fieldEmail: String = "E-Mail"
    override val fieldPhone: String = "Telefon"
    override val fieldWebsite: String = "Website"
    override val logoDropZone: String = "Logo hierher ziehen oder klicken"

    override val fieldTaxNumber: String = "Steuernummer"
    override val fieldVatId: String = "USt-IdNr."
    override val fieldTaxOffice: String = "Finanzamt"
    /**
     * The toggle label and the banner below both cite § 19 UStG, so a change to that reference has
     * to be made in both strings.
     */
    override val kleinunternehmerToggle: String = "Kleinunternehmer (§ 19 UStG)"
    override val kleinunternehmerBanner: String = "Als Kleinunternehmer weisen Sie auf Rechnungen keine Umsatzsteuer aus (§ 19 UStG)."
    override val vatPeriodBasisLabel: String = "Versteuerung"
    /**
     * Only the bare words "Soll" and "Ist" are given here; vatPeriodBasisLabel supplies the
     * surrounding context "Versteuerung".
     */
    override val vatPeriodBasisSoll: String = "Soll"
    override val vatPeriodBasisIst: String = "Ist"
    override val ustvaIntervalLabel: String = "UStVA-Zeitraum"
    override val ustvaIntervalMonthly: String = "Monatlich"
    override val ustvaIntervalQuarterly: String = "Vierteljährlich"
    override val ustvaIntervalYearly: String = "Jährlich"
    /**
     * The message names the expected form, DE plus nine digits with a check digit. It has to stay
     * in step with whatever check raises this error, since this object performs no validation
     * itself.
     */
    override val vatIdInvalid: String = "Ungültige USt-IdNr. (Format DE + 9 Ziffern, Prüfziffer stimmt nicht)."

    override val accountingModeLabel: String = "Gewinnermittlung"
    override val accountingModeEuer: String = "Einnahmen-Überschuss-Rechnung (EÜR)"
    override val accountingModeBilanz: String = "Bilanzierung"
    override val chartOfAccountsLabel: String = "Kontenrahmen"
    override val skr03Title: String = "SKR03"
    override val skr03Sub: String = "Prozessgliederung - verbreitet bei kleinen und mittleren Unternehmen"
    override val skr04Title: String = "SKR04"
    override val skr04Sub: String = "Abschlussgliederung - näher an Bilanz/GuV-Struktur"
    override val fiscalYearLabel: String = "Geschäftsjahr beginnt im"
    override val currencyLabel: String = "Währung"
    override val accountingBanner: String = "Im Zweifel stimmen Sie diese Einstellungen mit Ihrer Steuerberatung ab."

    /**
     * Like bicInvalid, this only words an error; the checksum and length tests that trigger it are
     * done elsewhere.
     */
    override val ibanInvalid: String = "Ungültige IBAN (Prüfsumme stimmt nicht)."
    override val bicInvalid: String = "Ungültige BIC (8 oder 11 Zeichen erwartet)."

    override val invoicePrefixLabel: String = "Rechnungsnummernkreis"
    override val quotePrefixLabel: String = "Angebotsnummernkreis"
    /**
     * This is a function-typed property rather than a method like stepOfLabel, so it is called as
     * nextPreviewLabel(next); passing "RE-0001" gives "Nächste: RE-0001".
     */
    override val nextPreviewLabel: (String) -> String = { next -> "Nächste: $next" }
    override val paymentTermLabel: String = "Zahlungsziel (Tage)"
    override val pdfTemplateLabel: String = "PDF-Vorlage"
    override val pdfTemplateModern: String = "Modern"
    override val pdfTemplateKlassisch: String = "Klassisch"
    override val pdfTemplateMinimal: String = "Minimal"

    override val fieldTaxAdviserName: String = "Kanzlei"
    override val fieldTaxAdviserEmail: String = "E-Mail der Kanzlei"
    override val fieldDatevConsultantNumber: String = "Berater-Nr."
    override val fieldDatevClientNumber: String = "Mandanten-Nr."

    override val importCustomers: String = "Kunden"
    override val importSuppliers: String = "Lieferanten"
    override val importItems: String = "Artikel"
    override val importOpenInvoices: String = "Offene Rechnungen"
    override val importOpeningBalances: String = "Eröffnungssalden"
    override val importBankTransactions: String = "Bankumsätze"
    /**
     * A short marker word shown next to import entries; the caller decides which entries carry it.
     */
    override val importComingSoon: String = "folgt"

    override val finishTitle: String = "Fertig!"
    override val finishBanner: String = "Ihre Firma wurde erfolgreich eingerichtet."
    override val finishCreateFirstInvoice: String = "Erste Rechnung erstellen"
    override val finishBackupTitle: String = "Datensicherung schützen"
    /**
     * Two literals are joined with +, and the trailing space after the first sentence keeps the
     * two sentences apart.
     */
    override val finishBackupText: String =
        "Legen Sie ein Sicherungspasswort oder einen Wiederherstellungsschlüssel fest. " +
            "Nur damit lassen sich Ihre Sicherungen auch auf einem anderen Computer wiederherstellen."
    override val finishBackupProtect: String = "Jetzt schützen"
    override val finishBackupProtected: String = "Sicherungen sind geschützt und auf jedem Computer wiederherstellbar."
    /**
     * Ends with a single ellipsis character rather than three dots; createCompanyFailed is the
     * matching text for when setup fails.
     */
    override val creatingCompany: String = "Firma wird eingerichtet …"
    override val createCompanyFailed: String = "Die Firma konnte nicht angelegt werden."
}
