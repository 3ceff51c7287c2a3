/*
 * Supplies the German wording for the accounting screens: the journal, its filter bar, paging and
 * bulk actions, the booking entry form, the chart of accounts, the account ledger and the open
 * items with aging. Every value is a fixed string constant, so there is no state and no call order
 * to respect. Some labels are fragments (prefixes, a middle part, suffixes) meant to be joined
 * with other text, and their edge whitespace differs from one fragment to the next.
 */
package de.jalletix.app.screens.accounting

/**
 * As a Kotlin object this is a single shared instance, and each member overrides a property of
 * AccountingStringsSpec. Any abstract property added to that interface must get a value here or
 * this object will not compile.
 */
internal object DeAccountingStrings : AccountingStringsSpec {

    // Journal
    override val journalSubtitle = "Journal · festgeschriebene Buchungen werden nur per Storno korrigiert"
    override val journalSecondaryCreate = "Buchung erfassen"
    override val colDate = "Datum"
    override val colDocument = "Beleg"
    override val colText = "Buchungstext"
    override val colDebit = "Soll"
    override val colCredit = "Haben"
    override val colTax = "Steuer"
    override val colAmount = "Betrag"
    override val colStatus = "Status"
    /**
     * The draft status here reads "Vorgemerkt", but the draft chip in the entry form uses
     * "Entwurf". The two are separate properties and can be worded independently.
     */
    override val statusDraft = "Vorgemerkt"
    override val statusFinal = "Festgeschrieben"
    override val statusReversed = "Storno"
    /**
     * Neither this prefix nor the middle part has a space at its outer ends, so any spacing around
     * the amounts placed between them has to come from the joining code.
     */
    override val footerBalancedPrefix = "✓ Soll"
    override val footerBalancedMiddle = "= Haben"
    override val entriesCountSuffix = "Buchungen"

    // Filter bar
    override val filterButton = "Filter"
    override val searchPlaceholder = "Filtern"
    override val filterFrom = "Von"
    override val filterTo = "Bis"
    override val filterAccount = "Konto"
    override val filterAccountAny = "Alle Konten"
    override val filterPartnerType = "Typ"
    override val filterPartnerAny = "Alle"
    override val filterPartnerCustomer = "Kunde"
    override val filterPartnerSupplier = "Lieferant"
    override val filterPartner = "Kunde/Lieferant"
    override val filterTaxCode = "Steuerschlüssel"
    override val filterTaxCodeAny = "Alle Steuerschlüssel"
    override val filterAmountMin = "Betrag von"
    override val filterAmountMax = "Betrag bis"
    override val filterStatus = "Status"
    override val filterStatusAll = "Alle"
    override val filterReset = "Zurücksetzen"

    // Pagination + bulk
    override val loadMore = "Weitere laden"
    override val bulkSelectedPrefix = ""
    /**
     * This suffix has no leading space, unlike several prefixes in the entry form section.
     */
    override val bulkSelectedSuffix = "ausgewählt"
    override val bulkExportCsv = "CSV exportieren"
    override val bulkMarkReviewed = "Als geprüft markieren"
    override val bulkExportedToast = "CSV exportiert"
    override val bulkReviewedToast = "Auswahl aktualisiert"

    // Review column + filter
    override val colReviewed = "Geprüft"
    override val filterOnlyUnreviewed = "Nur ungeprüfte"

    /**
     * The explicit String type only restates what is inferred for the other members.
     */
    override val bulkMarkUnreviewed: String = "Als ungeprüft markieren"

    // Buchung erfassen
    override val newBookingTitle = "Neue Buchung"
    /**
     * The trailing space keeps text appended directly to this prefix from running into the word.
     */
    override val bookingTitlePrefix = "Buchung "
    override val chipDraft = "Entwurf"
    override val templateLabel = "Vorlage"
    override val templatePlaceholder = "Vorlage wählen…"
    override val templateBankFee = "Bankgebühr"
    override val templatePrivateWithdrawal = "Privatentnahme"
    override val templatePrivateDeposit = "Privateinlage"
    override val templateOfficeSuppliesCash = "Bürobedarf bar"
    override val templateCustomerPayment = "Kundenzahlung"
    override val templateSupplierPayment = "Lieferantenzahlung"
    override val metaBookingDate = "Buchungsdatum"
    override val metaDocumentDate = "Belegdatum"
    override val metaDocument = "Beleg"
    override val metaPeriod = "Periode"
    override val metaText = "Buchungstext"
    override val textPlaceholder = "Buchungstext eingeben"
    override val addLine = "Zeile"
    override val balanceOk = "Ausgeglichen · Soll = Haben"
    /**
     * The prefix ends with a space and the matching suffix starts with one, so an amount dropped
     * between them is spaced on both sides.
     */
    override val balanceDiffPrefix = "Differenz "
    override val balanceDiffSuffix = " — nicht festschreibbar"
    override val balanceEmpty = "Beträge eingeben"
    override val saveDraft = "Als Entwurf speichern"
    override val finalize = "Festschreiben"
    override val createStorno = "Stornobuchung erstellen"
    override val stornoConfirmTitle = "Stornobuchung erstellen?"
    /**
     * This describes the reversal rule as shown to the user: a new opposite entry is created, the
     * original is marked as reversed but otherwise left unchanged, and the two are linked.
     */
    override val stornoConfirmBody = "Erstellt eine neue, gegenläufige Buchung und markiert diese Buchung als storniert. Das Original bleibt unverändert und wird über die neue Buchung verlinkt."
    override val stornoConfirmCancel = "Abbrechen"
    override val stornoConfirmAction = "Stornieren"
    override val belegTitle = "Beleg"
    override val belegPlaceholderNone = "Beleg zuordnen oder hierher ziehen"
    /**
     * The prefix ends with a spaced middle dot as a separator before the text that follows it.
     */
    override val belegPlaceholderPrefix = "Beleg · "
    override val belegLinkButton = "Beleg verknüpfen…"
    override val belegOpenButton = "Öffnen"
    override val belegDropHint = "Datei hier ablegen zum Importieren"
    override val protokollTitle = "Protokoll"
    override val protokollEmpty = "Noch nicht gespeichert"
    /**
     * The trailing space separates this prefix from text appended after it.
     */
    override val protokollCreatedFromPrefix = "Erstellt aus "
    override val protokollFinalized = "Festgeschrieben"
    override val protokollReversed = "Storniert"
    override val accountPickerSearchPlaceholder = "Konto suchen…"
    override val accountPickerPlaceholder = "Konto wählen…"
    /**
     * A dash glyph rather than a word stands for "no tax code".
     */
    override val taxCodeNone = "—"
    override val draftSavedToast = "Als Entwurf gespeichert"
    override val finalizedToast = "Buchung festgeschrieben"
    override val stornoCreatedToast = "Stornobuchung erstellt"
    override val removeLine: String = "Zeile entfernen"

    // Konten view
    override val kontenNoSelection = "Wählen Sie links ein Konto aus."
    override val kontenSubtitle   = "Kontenrahmen · inaktive Konten sind ausgegraut"
    /**
     * This has the same value as the account picker search placeholder, but it is a separate
     * property, so the two can diverge.
     */
    override val kontenSearchPlaceholder = "Konto suchen…"
    override val kontenClassLabel = "Klasse"
    override val kontenActiveLabel = "Aktiv"
    override val kontenInactiveTag = "Inaktiv"
    /**
     * This tooltip explains why the active switch cannot be turned off for an account that already
     * has postings.
     */
    override val kontenActiveTooltipUsed = "Konto wurde bereits bebucht und kann nicht deaktiviert werden"
    override val kontenLabelFieldLabel = "Eigene Bezeichnung"
    override val kontenLabelPlaceholder = "z. B. Geschäftskonto Sparkasse"
    override val kontenCreateButton = "Konto anlegen"
    override val kontenCreateModalTitle = "Neues Konto anlegen"
    override val kontenCreateNumber = "Kontonummer"
    override val kontenCreateName   = "Bezeichnung"
    override val kontenCreateType   = "Kontoart"
    override val kontenCreateCancel = "Abbrechen"
    override val kontenCreateSave   = "Anlegen"

    // Ledger view
    override val ledgerColDate        = "Datum"
    override val ledgerColDocument    = "Beleg"
    override val ledgerColText        = "Text"
    override val ledgerColCounter     = "Gegenkonto"
    override val ledgerColDebit       = "Soll"
    override val ledgerColCredit      = "Haben"
    override val ledgerColBalance     = "Saldo"
    override val ledgerFooterBalance  = "Saldo"
    override val ledgerEmpty          = "Keine Buchungen auf diesem Konto"
    override val selectAccountEmptyTitle    = "Kein Konto ausgewählt"
    override val selectAccountEmptySubtitle = "Wählen Sie links ein Konto aus, um sein Kontoblatt zu sehen"
    /**
     * This has the same value as the journal's entry count suffix, yet the two stay separate
     * properties.
     */
    override val postingsCountSuffix = "Buchungen"

    // Open items
    override val opSegmentReceivables   = "Forderungen"
    override val opSegmentPayables      = "Verbindlichkeiten"
    /**
     * The aging labels form five buckets that do not overlap: not due, 1–30, 31–60, 61–90, and
     * more than 90 days. A 90-day item therefore falls under "61–90 Tage", not "über 90 Tage".
     */
    override val agingNotDue    = "Nicht fällig"
    override val aging1to30     = "1–30 Tage"
    override val aging31to60    = "31–60 Tage"
    override val aging61to90    = "61–90 Tage"
    override val aging90plus    = "über 90 Tage"
    /**
     * This suffix follows each bucket's item count.
     */
    override val agingItemsSuffix = "Posten"
    override val opColDocument      = "Beleg"
    override val opColPartner       = "Partner"
    override val opColDate          = "Datum"
    override val opColDue           = "Fällig"
    override val opColAmount        = "Betrag"
    override val opColPaid          = "Bezahlt"
    override val opColOpen          = "Offen"
    override val opColOverdueDays   = "Tage überfällig"
    override val opActionRecordPayment   = "Zahlung erfassen"
    override val opEmpty                 = "Keine offenen Posten"
    /**
     * This is the confirmation toast for the record-payment action in the open items view.
     */
    override val paymentRecordedToast    = "Zahlung erfasst"
}
