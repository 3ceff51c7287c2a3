/*
 * German text for the contacts screens: the customer and supplier lists, the customer detail
 * panel, the contact editor, the tax-handling labels and the CSV import wizard. Every member
 * overrides a declaration of ContactsStringsSpec. Fixed labels are plain vals. Text that needs
 * runtime values is built by functions with string templates, and the values are inserted exactly
 * as passed in. Being a Kotlin object, there is one shared instance, and it holds no mutable
 * state.
 */
package de.jalletix.app.screens.contacts

/**
 * Each val is a constant initialised once, when the object is first accessed, so reading a label
 * never builds a new string.
 */
object DeContactsStrings : ContactsStringsSpec {
    override val customersTitle = "Kunden"
    override val customersSubtitle = "Stammdaten, Zahlungsbedingungen und Steuerbehandlung je Kunde"
    override val newCustomer = "Neuer Kunde"
    override val filterPlaceholder = "Filtern…"
    override val tabActive = "Aktiv"
    override val tabArchived = "Archiviert"
    override val csvImportWizardTitle = "CSV importieren"
    override val editCustomer = "Bearbeiten"
    override val newInvoice = "Rechnung"
    override val kpiOpenAmount = "Offen"
    override val kpiRevenue = "Umsatz"
    /**
     * The Ø sign marks this figure as an average payment duration, unlike the two amount labels
     * above it.
     */
    override val kpiPaymentDays = "Ø Zahlungsdauer"
    override val infoCity = "Ort"
    override val infoVatId = "USt-IdNr."
    override val infoPaymentTerms = "Zahlungsziel"
    override val infoTaxHandling = "Steuerbehandlung"
    override val infoContact = "Ansprechpartner"
    override val timelineTitle = "Verlauf"
    override val notesTitle = "Notizen"
    override val addNote = "Notiz hinzufügen"
    override val notePlaceholder = "Notiz…"
    override val noSelection = "Kein Kunde ausgewählt"
    override val emptyTimeline = "Noch keine Einträge"
    override val customersEmptyTitle = "Keine Kunden"
    override val customersEmptyText = "Legen Sie einen Kunden an oder importieren Sie eine CSV-Datei."
    /**
     * This is the empty-state text for the archived tab; customersEmptyText is the one that
     * suggests creating or importing a customer.
     */
    override val customersEmptyTextArchive = "Es sind keine Kunden archiviert."

    override val editorNewCustomerTitle = "Neuer Kunde"
    override val editorEditCustomerTitle = "Kunde bearbeiten"
    override val editorNewSupplierTitle = "Neuer Lieferant"
    override val editorEditSupplierTitle = "Lieferant bearbeiten"
    override val editorCancel = "Abbrechen"
    override val editorSave = "Speichern"
    override val cardBasics = "Grunddaten"
    override val fieldContactType = "Kundentyp"
    override val typeCompany = "Firma"
    override val typePerson = "Privatperson"
    override val fieldCompanyName = "Firmenname"
    override val fieldFirstName = "Vorname"
    override val fieldLastName = "Nachname"
    override val fieldName = "Name"
    override val cardAddress = "Adresse"
    override val fieldStreet = "Straße"
    override val fieldPostalCode = "PLZ"
    override val fieldCity = "Ort"
    override val fieldCountry = "Land"
    override val cardContact = "Kontakt"
    override val fieldEmail = "E-Mail"
    override val fieldPhone = "Telefon"
    override val fieldWebsite = "Website"
    override val fieldContactPersonName = "Ansprechpartner"
    override val fieldContactPersonEmail = "E-Mail Ansprechpartner"
    override val cardTax = "Steuer & Zahlung"
    override val fieldVatId = "USt-IdNr."
    override val fieldTaxNumber = "Steuernummer"
    /**
     * The label tells the user that the payment term is a number of days.
     */
    override val fieldPaymentTerms = "Zahlungsziel (Tage)"
    override val fieldTaxHandling = "Steuerbehandlung"
    override val fieldLeitwegId = "Leitweg-ID"
    override val fieldTags = "Tags"
    override val cardBank = "Bankverbindung"
    override val fieldIban = "IBAN"
    override val fieldBic = "BIC"
    override val fieldBankName = "Bank"
    override val cardNotes = "Notizen"
    override val fieldNotes = "Notizen"
    override val overviewTitle = "Übersicht"
    override val duplicateWarningTitle = "Möglicher Duplikat-Kontakt"
    override val suppliersTitle = "Lieferanten"
    override val suppliersSubtitle = "Standardkonto und Steuer werden bei neuen Eingangsrechnungen vorgeschlagen"
    override val newSupplier = "Neuer Lieferant"
    override val colNumber = "Nr."
    override val colName = "Name"
    override val colCity = "Ort"
    override val colDefaultAccount = "Standardkonto"
    override val colVatId = "USt-IdNr."
    override val colOpen = "Offen"
    override val colLastInvoice = "Letzte Rechnung"
    override val actionOpen = "Öffnen"
    override val actionArchive = "Archivieren"
    override val actionRestore = "Wiederherstellen"
    override val archiveSelected = "Archivieren"

    /**
     * The 19 % rate is part of the label text, so a different standard rate needs a change here
     * too.
     */
    override val taxHandlingStandard = "Inland · 19 %"
    override val taxHandlingReverseCharge = "§13b · Bauleistung"
    override val taxHandlingIntraEu = "EU B2B · Reverse Charge"
    override val taxHandlingExport = "Drittland"
    override val taxHandlingPublicXRechnung = "Öffentlich · XRechnung"
    override val taxHandlingExempt = "Steuerbefreit"

    override val cardDefaults = "Standardwerte"
    override val fieldDefaultAccount = "Standardkonto"
    override val fieldVatDefault = "USt-Standard"

    /**
     * These five step names pair with wizardStepOf below, whose total comes from the caller and
     * not from this list.
     */
    override val wizardStepFile = "Datei"
    override val wizardStepFormat = "Format"
    override val wizardStepMapping = "Spalten zuordnen"
    override val wizardStepPreview = "Vorschau"
    override val wizardStepImport = "Import"
    override val wizardChooseFile = "CSV-Datei wählen…"
    override val wizardDelimiter = "Trennzeichen"
    override val wizardEncoding = "Zeichenkodierung"
    override val wizardMapColumns = "Ordnen Sie jede Spalte einem Feld zu"
    override val wizardTargetField = "Zielfeld"
    override val wizardSkipDuplicates = "Duplikate überspringen"
    override val wizardImportButton = "Importieren"

    /**
     * The number is used as given, so wizardStepOf-style formatting or padding has to happen
     * before the call; for example, "K-1001" gives "Kundennummer K-1001".
     */
    override fun overviewNumber(number: String) = "Kundennummer $number"
    /**
     * The reason comes first, followed by a colon and the label. For example, reason "Gleiche
     * E-Mail" and label "Muster GmbH" give "Gleiche E-Mail: Muster GmbH." and then the fixed
     * request to check for an existing contact.
     */
    override fun duplicateWarningBody(reason: String, label: String) =
        "$reason: $label. Bitte prüfen Sie, ob dieser Kontakt bereits existiert."
    /**
     * The text has no singular or plural form, so a count of 1 gives "1 ausgewählt" and 0 gives "0
     * ausgewählt".
     */
    override fun selectionCount(count: Int) = "$count ausgewählt"
    override val entityCustomers = "Kunden"
    override val entitySuppliers = "Lieferanten"
    /**
     * Neither value is checked, so step 2 of 5 gives "Schritt 2 von 5", and a step above the total
     * would be printed as it is.
     */
    override fun wizardStepOf(step: Int, total: Int) = "Schritt $step von $total"
    /**
     * The plural "Kontakte" is used for every count, including 1.
     */
    override fun wizardImportSummary(count: Int) = "$count Kontakte importiert"
}
