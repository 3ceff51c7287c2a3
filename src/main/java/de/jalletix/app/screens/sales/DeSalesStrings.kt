/*
 * Supplies the German wording for the sales screens as one stateless singleton that implements
 * SalesStringsSpec. Fixed labels are plain strings. Text that depends on a count, date, rate, hash
 * or document type is built by a lambda that inserts its arguments unchanged, without any
 * formatting of its own. Lambdas keyed on NumberSequenceDocType list some types explicitly and
 * send every other type to an invoice-worded fallback, so a newly added type gets invoice wording
 * until it is listed.
 */
package de.jalletix.app.screens.sales

import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.titleWord

/**
 * Each property overrides a SalesStringsSpec member and is read-only, so one shared instance can
 * serve every caller.
 */
object DeSalesStrings : SalesStringsSpec {
    override val filterPlaceholder = "Filtern"
    override val filterButton = "Filter"
    override val allTab = "Alle"
    /**
     * The count is inserted as given, e.g. 12 gives "12 Einträge".
     */
    override val entriesCount = { n: Int -> "$n Einträge" }
    override val backLabel = "Zurück"
    override val previewLabel = "Vorschau"
    override val finalizeLabel = "Finalisieren"
    override val duplicateLabel = "Duplizieren"
    override val changeCustomerLabel = "Ändern"
    override val addPositionLabel = "Position"
    override val addFromCatalogLabel = "Aus Katalog"
    override val netLabel = "Netto"
    /**
     * The rate arrives already formatted as a String, e.g. "19 %" gives "USt 19 %"; vatRowLabel
     * below produces identical text.
     */
    override val vatLabel = { rate: String -> "USt $rate" }
    override val notTaxableLabel = "Nicht steuerbar"
    override val grossTotalLabel = "Gesamt brutto"
    override val toPayLabel = "Zu zahlen"
    override val autosavedLabel = { time: String -> "Automatisch gespeichert · $time" }
    /**
     * Date and hash are inserted verbatim, so any shortening of the hash has to happen before this
     * call.
     */
    override val finalizedInfo = { date: String, hash: String ->
        "Festgeschrieben $date · SHA-256 $hash"
    }
    /**
     * Seven types are matched explicitly and every other type, the plain invoice included, falls
     * to "Neue Rechnung". The adjective follows each noun's gender, which is why LIEFERSCHEIN gets
     * "Neuer".
     */
    override val newDocumentTitle = { docType: NumberSequenceDocType ->
        when (docType) {
            NumberSequenceDocType.ANGEBOT -> "Neues Angebot"
            NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> "Neue Auftragsbestätigung"
            NumberSequenceDocType.LIEFERSCHEIN -> "Neuer Lieferschein"
            NumberSequenceDocType.GUTSCHRIFT -> "Neue Gutschrift"
            NumberSequenceDocType.MAHNUNG -> "Neue Mahnung"
            NumberSequenceDocType.ABSCHLAGSRECHNUNG -> "Neue Abschlagsrechnung"
            NumberSequenceDocType.SCHLUSSRECHNUNG -> "Neue Schlussrechnung"
            else -> "Neue Rechnung"
        }
    }
    /**
     * Unlike newDocumentTitle, ABSCHLAGSRECHNUNG and SCHLUSSRECHNUNG are not listed here, so both
     * reach the else branch and get "Rechnungsnummer". AUFTRAGSBESTAETIGUNG maps to
     * "Auftragsnummer".
     */
    override val numberLabel = { docType: NumberSequenceDocType ->
        when (docType) {
            NumberSequenceDocType.ANGEBOT -> "Angebotsnummer"
            NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> "Auftragsnummer"
            NumberSequenceDocType.LIEFERSCHEIN -> "Lieferscheinnummer"
            NumberSequenceDocType.GUTSCHRIFT -> "Gutschriftsnummer"
            NumberSequenceDocType.MAHNUNG -> "Mahnungsnummer"
            else -> "Rechnungsnummer"
        }
    }
    /**
     * Uses the same fallback set as numberLabel; for LIEFERSCHEIN it returns "Lieferdatum", the
     * same text as metaDeliveryDate.
     */
    override val dateLabel = { docType: NumberSequenceDocType ->
        when (docType) {
            NumberSequenceDocType.ANGEBOT -> "Angebotsdatum"
            NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> "Auftragsdatum"
            NumberSequenceDocType.LIEFERSCHEIN -> "Lieferdatum"
            NumberSequenceDocType.GUTSCHRIFT -> "Gutschriftsdatum"
            NumberSequenceDocType.MAHNUNG -> "Mahndatum"
            else -> "Rechnungsdatum"
        }
    }
    override val correctionButton = "Korrektur erstellen"
    /**
     * Zero and negative day counts both give "Sofort", e.g. 0 gives "Sofort" and 14 gives "14
     * Tage".
     */
    override val paymentTermsLabel = { days: Int ->
        if (days <= 0) "Sofort" else "$days Tage"
    }
    /**
     * Repeats the rule of paymentTermsLabel inline instead of calling it, so both must be edited
     * together. The date is always appended, e.g. (30, d) gives "30 Tage · d" and (0, d) gives
     * "Sofort · d".
     */
    override val paymentTermsWithDate = { days: Int, date: String ->
        (if (days <= 0) "Sofort" else "$days Tage") + " · $date"
    }
    /**
     * Shows the expected input pattern as a range of two day.month.year dates.
     */
    override val servicePeriodPlaceholder = "TT.MM.JJJJ – TT.MM.JJJJ"
    override val zHd = { contact: String -> "z. Hd. $contact" }
    override val vatIdLine = { id: String -> "USt-IdNr. $id" }
    override val taxNumberLine = { nr: String -> "St.-Nr. $nr" }
    override val vatRowLabel = { rate: String -> "USt $rate" }
    override val previewDraftTitle = "(Entwurf)"
    override val previewDateLabel = "Datum"
    override val previewServiceLabel = "Leistung"
    override val previewNet = "Netto"
    override val previewVat = "USt"
    override val previewTotal = "Gesamt"
    override val previewPayableUntil = { date: String -> "Zahlbar bis $date ohne Abzug" }
    override val previewVatIdLine = { id: String -> "USt-IdNr. $id" }
    /**
     * The match is exact and case-sensitive: only "ZUGFERD" and "XRECHNUNG" are recognised, and
     * any other string, "zugferd" included, yields "Nur PDF".
     */
    override val einvoiceFormatLabel = { fmt: String ->
        when (fmt) {
            "ZUGFERD" -> "ZUGFeRD · EN 16931"
            "XRECHNUNG" -> "XRechnung 3.0"
            else -> "Nur PDF"
        }
    }
    override val einvoicePdfTitle = "Keine strukturierten Daten"
    override val einvoicePdfBody = "Für B2B-Empfänger in Deutschland ist eine E-Rechnung empfohlen."
    override val einvoiceOkTitle = "Pflichtangaben vollständig"
    override val einvoiceOkBody = "Verkäufer, Käufer, Leistungsdatum, Steuersätze"
    override val einvoiceLeitwegTitle = "Leitweg-ID nicht angegeben"
    override val einvoiceLeitwegBody = "Nur bei öffentlichen Auftraggebern erforderlich (BT-10)"
    override val einvoiceSumsTitle = "Summen konsistent"
    override val einvoiceSumsBody = "Positionen, USt und Gesamtbetrag stimmen überein"
    /**
     * The rate is inserted unchanged, e.g. "19 %" gives "Erlöse 19 %".
     */
    override val finalizeModalBookingRevenue = { rate: String -> "Erlöse $rate" }
    override val finalizeModalBookingReceivables = "Forderungen"
    override val furtherProcessingTitle = "Weiterverarbeiten"
    override val draftChip = "Entwurf"
    override val introTextLabel = "EINLEITUNGSTEXT"
    override val templateLabel = { name: String -> "Vorlage: $name" }
    override val positionHeader = "Pos."
    override val descriptionHeader = "Beschreibung"
    override val quantityHeader = "Menge"
    override val unitHeader = "Einheit"
    override val unitPriceHeader = "Einzelpreis"
    override val vatHeader = "USt"
    override val netHeader = "Netto"
    /**
     * Only a count of exactly 1 uses the singular, so 1 gives "1 Position · ohne Preise", while 0
     * and 3 both take "Positionen".
     */
    override val positionsWithoutPricesLabel = { count: Int ->
        "$count " + (if (count == 1) "Position" else "Positionen") + " · ohne Preise"
    }
    override val customerLabel = "KUNDE"
    override val supplierLabel = "LIEFERANT"
    /**
     * The noun comes from the titleWord() extension imported from the domain sales package, so
     * changing that noun changes this title and finalizeModalIntro together.
     */
    override val finalizeModalTitle = { docType: NumberSequenceDocType ->
        "${docType.titleWord()} finalisieren?"
    }
    /**
     * The article is picked per type: ANGEBOT takes "Das", LIEFERSCHEIN takes "Der" and every
     * other type takes "Die". The result ends with a space after "Nummer", so a document number
     * can be placed directly after it.
     */
    override val finalizeModalIntro = { docType: NumberSequenceDocType ->
        val article = when (docType) {
            NumberSequenceDocType.ANGEBOT -> "Das"
            NumberSequenceDocType.LIEFERSCHEIN -> "Der"
            else -> "Die"
        }
        "$article ${docType.titleWord()} erhält die Nummer "
    }
    /**
     * Starts with a space, so it joins cleanly after a document number that follows
     * finalizeModalIntro, completing the same sentence.
     */
    override val finalizeModalOutro = " und wird festgeschrieben. Danach sind Änderungen nur noch über eine Gutschrift oder Rechnungskorrektur möglich."
    override val finalizeModalGross = "Betrag brutto"
    override val finalizeModalBooking = "Buchung"
    /**
     * Debit comes first and credit second, joined by "an", following the German "Soll an Haben"
     * notation, e.g. (A, B) gives "A an B".
     */
    override val finalizeModalBookingText = { debit: String, credit: String ->
        "$debit an $credit"
    }
    override val cancelLabel = "Abbrechen"
    override val confirmFinalizeLabel = "Finalisieren"
    override val formatPdf = "PDF"
    override val formatXRechnung = "XRechnung"
    override val formatZugferd = "ZUGFeRD"
    override val statusDraft = "Entwurf"
    override val statusOpen = "Offen"
    override val statusPartiallyPaid = "Teilbezahlt"
    override val statusPaid = "Bezahlt"
    override val statusOverdue = "Überfällig"
    override val statusCancelled = "Storniert"
    override val statusCredited = "Gutgeschrieben"
    override val statusAccepted = "Angenommen"
    override val statusRejected = "Abgelehnt"
    override val statusExpired = "Abgelaufen"
    override val statusSent = "Versendet"
    override val statusFinalized = "Finalisiert"
    override val metaNumber = "Nummer"
    override val metaDate = "Datum"
    override val metaServicePeriod = "Leistungszeitraum"
    override val metaDueDate = "Zahlungsziel"
    override val metaValidUntil = "Gültig bis"
    override val metaOutputFormat = "Ausgabeformat"
    override val metaOrder = "Auftrag"
    override val metaDeliveryDate = "Lieferdatum"
    override val metaReference = "Bezug"
    override val metaReason = "Grund"
    override val metaDunningLevel = "Mahnstufe"
    override val metaOverdueSince = "Überfällig seit"
    override val metaNewDueDate = "Neue Zahlungsfrist"
    /**
     * Wording used where a number would stand; it says the number is assigned at finalization.
     */
    override val numberPending = "wird bei Finalisierung vergeben"
    override val einvoiceCheckTitle = "E-Rechnung prüfen"
    override val einvoiceUnavailable = "E-Rechnungs-Modul ist in dieser Version nicht eingebunden."
    override val actionRecordPayment = "Zahlung erfassen"
    override val actionCreateDunning = "Mahnung erstellen"
    override val actionCreateCorrection = "Rechnungskorrektur erstellen"
    override val actionToOrder = "In Auftrag übernehmen"
    override val actionToInvoice = "In Rechnung übernehmen"
    override val actionToAbschlag = "Abschlagsrechnung erstellen"
    override val actionToDeliveryNote = "Lieferschein erstellen"
    override val actionToSchlussrechnung = "Schlussrechnung erstellen"
    override val actionOpenOriginal = "Originalrechnung öffnen"
    override val actionMarkDelivered = "Als geliefert markieren"
    override val actionCreatePdf = "PDF erstellen"
    override val actionMarkSent = "Als versendet markieren"
    override val exportAs = { format: String -> "$format exportieren" }
    override val pdfPreviewTitle = "PDF-Vorschau"
    override val pdfPreviewPrint = "Drucken"
    override val pdfPreviewSaveAs = "Speichern unter…"
    override val pdfPreviewClose = "Schließen"
    /**
     * Both values are inserted as given, e.g. (2, 5) gives "Seite 2 von 5".
     */
    override val pdfPreviewPage = { page: Int, total: Int -> "Seite $page von $total" }
    override val dunningRunStartButton = "Mahnlauf starten"
    override val dunningRunTitle = "Mahnlauf"
    override val dunningRunSubtitle = "Vorgeschlagene überfällige Rechnungen - Gebühren und Zinsen legen Sie selbst fest."
    override val dunningRunEmpty = "Keine überfälligen Rechnungen."
    override val dunningRunCreate = "Mahnungen erstellen"
    /**
     * Takes a Long where the other counts take Int. Every value uses the plural "Tage", e.g. 45
     * gives "45 Tage überfällig".
     */
    override val dunningRunOverdueDays = { days: Long -> "$days Tage überfällig" }

    override val recurringDialogTitle = "Serienrechnungen"
    override val recurringDialogSubtitle = "Wiederkehrende Rechnungsvorlagen"
    override val recurringDialogEmpty = "Keine Vorlagen angelegt."
    override val recurringDialogGenerateDue = "Fällige generieren"
    /**
     * The date is inserted verbatim after the colon and space.
     */
    override val recurringDialogNextRun = { date: String -> "Nächster Lauf: $date" }
    override val recurringButton = "Serienrechnungen"
}
