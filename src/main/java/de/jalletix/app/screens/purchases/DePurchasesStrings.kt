/*
 * Supplies German display text for the purchases screens by implementing PurchasesStringsSpec as a
 * singleton object, so callers read the text through the spec type instead of hard-coding it.
 * Almost every member is a fixed string. The one exception is checkDuplicateSub, which builds its
 * sentence from the two values passed in on each call. Members are grouped by screen: the
 * incoming-invoice list, the invoice detail, receipts and direct expenses.
 */
package de.jalletix.app.screens.purchases

/**
 * German strings for the Purchases module.
 */
object DePurchasesStrings : PurchasesStringsSpec {
    // ----- Incoming-invoice list -----
    override val listTitle = "Eingangsrechnungen"
    override val listSubtitle = "E-Rechnungen werden aus den strukturierten Daten angezeigt · Duplikate werden erkannt"
    override val primaryCreate = "Rechnung erfassen"
    override val secondaryOpenEinvoice = "E-Rechnung öffnen"
    override val colSupplier = "Lieferant"
    override val colNumber = "Rechnungsnr."
    override val colDate = "Datum"
    override val colDue = "Fällig"
    override val colFormat = "Format"
    override val colAccount = "Konto"
    override val colGross = "Brutto"
    override val colStatus = "Status"
    override val footerOpenPayables = "Offene Verbindlichkeiten"

    /**
     * These are status labels for the list. statusNeedsReview has the same text as statusReview
     * further down, but they are separate members, so changing one does not change the other.
     */
    override val statusOpen = "Offen"
    override val statusPartiallyPaid = "Teilweise bezahlt"
    override val statusPaid = "Bezahlt"
    override val statusOverdue = "Überfällig"
    override val statusCancelled = "Storniert"
    override val statusNeedsReview = "Prüfen"

    // ----- Incoming-invoice detail -----
    override val partyLabelSupplier = "LIEFERANT"
    /**
     * metaInvoiceNumber repeats the text of colNumber. Each must be edited on its own.
     */
    override val metaInvoiceNumber = "Rechnungsnr."
    override val metaInvoiceDate = "Rechnungsdatum"
    override val metaDueDate = "Fällig"
    override val metaAccount = "Konto"
    override val introStructured = "Strukturierte Rechnungsdaten des Lieferanten (maßgeblich bei E-Rechnungen)."
    override val sideTitleEinvoice = "E-Rechnung"
    override val sideTitlePdf = "PDF-Beleg"
    override val checkValidationPassed = "Validierung bestanden"
    override val checkValidationPassedSub = "EN 16931 · strukturierte Daten maßgeblich"
    override val checkNoDuplicate = "Keine Dublette"
    override val checkNoDuplicateSub = "Lieferant, Nummer, Betrag und Datum geprüft"
    override val checkDuplicate = "Mögliche Dublette"
    /**
     * Both arguments are inserted as given, with no formatting. With number "A-7" and a date
     * string d, the result is "Wie Rechnung A-7 vom " followed by d. Callers therefore have to
     * pass the date already formatted for display.
     */
    override fun checkDuplicateSub(number: String, date: String) = "Wie Rechnung $number vom $date"
    override val checkNoStructuredData = "Keine strukturierten Daten"
    override val checkNoStructuredDataSub = "Beträge aus Texterkennung übernommen"
    override val actionRecordPayment = "Zahlung erfassen"
    override val actionLinkBankTransaction = "Mit Bankumsatz verknüpfen"
    override val finalizeBookAction = "Prüfen & buchen"
    override val openOriginalAction = "Original öffnen"
    override val previewFootnote = "Visualisierung der strukturierten Rechnungsdaten"
    override val paymentRecordedToast = "Zahlung erfasst"
    override val bookedToast = "Rechnung gebucht"
    override val reverseChargeToggle = "§13b Reverse Charge"

    // ----- Receipts -----
    override val receiptsTitle = "Belege"
    override val receiptsSubtitle = "Texterkennung läuft lokal · Belege verlassen diesen Computer nicht"
    override val importFolder = "Ordner importieren"
    override val addReceipt = "Beleg hinzufügen"
    override val dropZoneTitle = "Dateien hierher ziehen"
    override val dropZoneSubtitle = "PDF, XML, JPG, PNG, TIFF"
    override val recognizedDataTitle = "Erkannte Daten"
    override val reviewBanner =
        "Markierte Felder mit niedriger Erkennungssicherheit bitte prüfen. Es wird nichts ohne Ihre Bestätigung gebucht."
    override val fieldSupplier = "Lieferant"
    override val fieldInvoiceNumber = "Belegnummer"
    override val fieldDate = "Belegdatum"
    override val fieldGross = "Brutto"
    override val fieldNet = "Netto"
    override val fieldVat = "USt"
    override val fieldIban = "IBAN"
    override val fieldVatId = "USt-IdNr."
    override val fieldAccount = "Konto"
    override val fieldPayment = "Zahlung"
    override val later = "Später"
    override val bookConfirmed = "Geprüft & buchen"
    /**
     * The message comes in two fragments rather than one template. The value that goes between
     * them is not held in this object, so the caller joins the prefix, its own value and the
     * suffix, and adds the spacing itself.
     */
    override val bookedSuccessPrefix = "Gebucht auf"
    override val bookedSuccessSuffix = "mit Beleg verknüpft"

    override val statusReady = "Bereit"
    override val statusReview = "Prüfen"
    override val statusVatCheck = "USt prüfen"
    /**
     * The three rates are named here only as text. vatPickToast repeats them, so if the offered
     * rates change, both strings need editing together.
     */
    override val vatBanner =
        "USt prüfen: Auf dem Beleg wurde kein Steuerbetrag erkannt. Bitte den Steuersatz wählen (19 %, 7 % oder 0 %) - vorher kann der Beleg nicht gebucht werden."
    override val vatPickToast = "Bitte zuerst die USt wählen (19 %, 7 % oder 0 %)."
    override val fieldVatRate = "USt-Satz"
    override val vatPlaceholder = "Bitte wählen"
    override val paymentPaid = "Bezahlt"
    override val statusBooked = "Gebucht"
    /**
     * This is a label shown next to a file hash. The hash itself is not computed here.
     */
    override val originalUnchangedHash = "Original unverändert · SHA-256"
    override val emptyReceiptsTitle = "Keine Belege"

    // ----- Direct expenses -----
    override val expensesTitle = "Ausgaben"
    override val expensesSubtitle = "Direkt bezahlte Ausgaben ohne Verbindlichkeitenkonto"
    override val quickEntry = "Schnellerfassung"
    override val colMerchant = "Händler"
    /**
     * colCategory holds "Konto", the same word used by colAccount and fieldAccount, even though
     * its name says category.
     */
    override val colCategory = "Konto"
    override val colPaymentMethod = "Zahlungsart"
    override val colVat = "USt"
    override val colDescription = "Beschreibung"
    override val statusDraft = "Entwurf"
    /**
     * statusBooked2 has the same text as statusBooked in the receipts group. Because they are
     * separate members, each screen's label can be changed independently.
     */
    override val statusBooked2 = "Gebucht"
    override val modalTitle = "Ausgabe erfassen"
    override val modalDate = "Datum"
    override val modalMerchant = "Händler"
    override val modalDescription = "Beschreibung"
    override val modalGross = "Betrag brutto"
    override val modalVatRate = "USt-Satz"
    override val modalPaymentAccount = "Zahlungskonto"
    override val modalCategory = "Konto/Kategorie"
    override val modalNet = "Netto"
    override val modalVat = "USt"
    override val modalCancel = "Abbrechen"
    override val modalSave = "Speichern"
    override val modalSaveAndNext = "Speichern & weitere"
    override val paymentMethodBank = "Bank"
    override val paymentMethodCash = "Kasse"
    override val paymentMethodPrivate = "Privat"

    /**
     * This is the title for the file chooser. It is the only member that sits outside the screen
     * groups.
     */
    override val fileDialogTitle = "Datei auswählen"
}
