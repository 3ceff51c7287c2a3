/*
 * Holds the fixed German texts of the bank reconciliation screens as compile-time constants. These
 * cover the tabs, the transaction list and detail pane, the split, search, expense and overpayment
 * dialogs, the transaction filters, the account cards and form, the import history and the import
 * wizard. The few functions only splice caller-supplied values into sentences. Numbers are
 * inserted through string templates, so they appear as plain digits with no grouping or locale
 * handling. Amounts and dates arrive as strings the caller has already formatted. The object keeps
 * no state, so every function returns the same text for the same arguments.
 */
package de.jalletix.app.screens.banking

/**
 * German UI copy of the banking reconciliation workspace.
 */
object BankingStrings {
    /**
     * Every const val here is inlined into the calling code at compile time, so a changed text
     * only shows up in callers once they are recompiled.
     */
    const val title = "Bankabgleich"

    const val tabReconciliation = "Abgleich"
    const val tabTransactions = "Umsätze"
    const val tabAccounts = "Konten"
    const val tabImports = "Importe"
    const val importStatement = "Kontoauszug importieren"
    const val allAccounts = "Alle Konten"
    const val balanceLabel = "Saldo"
    const val noAccountsTitle = "Noch kein Bankkonto"
    const val noAccountsSubtitle =
        "Legen Sie zuerst ein Bankkonto an, um Kontoauszüge zu importieren und Zahlungen abzugleichen."
    const val addAccountAction = "Konto hinzufügen"

    /**
     * The list of formats in this hint is repeated in dropSubtitle. Both strings have to be edited
     * together when the supported formats change.
     */
    const val dropHint = "Kontoauszug hier ablegen (CSV, CAMT.052/053, MT940)"

    const val listTitle = "Umsätze"
    /**
     * The four status words are duplicated as the txFilter* constants further down. Editing one
     * set does not change the other.
     */
    const val statusOpen = "Offen"
    const val statusMatched = "Zugeordnet"
    const val statusPartial = "Teilweise"
    const val statusIgnored = "Ignoriert"

    const val selectedOverline = "AUSGEWÄHLTER UMSATZ"
    const val suggestions = "Vorschläge"
    const val noSuggestions =
        "Keine passenden Vorschläge gefunden. Über \"Manuell suchen\" oder \"Als Ausgabe\" zuordnen."
    const val assign = "Zuordnen"
    const val details = "Details"
    const val split = "Aufteilen"
    const val asExpense = "Als Ausgabe"
    const val searchManually = "Manuell suchen"
    const val ignore = "Ignorieren"
    const val unignore = "Wieder öffnen"

    /**
     * Inserts both counts as given, for example openMatched(3, 12) gives "3 offen · 12
     * zugeordnet". Both are Long, so counts from a database count query can be passed without
     * conversion.
     */
    fun openMatched(open: Long, matched: Long) = "$open offen · $matched zugeordnet"

    const val footnote =
        "Buchungen werden erst nach Ihrer Bestätigung erstellt. Mehrdeutige Zuordnungen werden nie automatisch gebucht."

    const val matchedDefaultText = "Zahlung ist zugeordnet · Protokolleintrag gespeichert"
    const val linkedOnly = "Mit bereits erfasster Zahlung verknüpft · keine neue Buchung"
    const val unmatch = "Aufheben"

    const val ignoredTitle = "Umsatz ignoriert"
    const val ignoredText =
        "Dieser Umsatz wird im Abgleich nicht mehr als offen gezählt. Es wurde nichts gebucht."

    const val unmatched = "Zuordnung aufgehoben. Die Buchung wurde storniert und der Posten ist wieder offen."
    const val ignoredDone = "Umsatz ignoriert."

    const val allDoneTitle = "Alles zugeordnet"
    const val allDoneSubtitle =
        "Es gibt keine offenen Umsätze. Neue Kontoauszüge lassen sich oben importieren."
    const val emptyListTitle = "Keine Umsätze"
    const val emptyListSubtitle = "Importieren Sie einen Kontoauszug, um Umsätze abzugleichen."
    const val loadMore = "Weitere Umsätze werden geladen"
    const val noSelection = "Wählen Sie links einen Umsatz."

    const val counterpartyUnknown = "Unbekannt"
    const val noReference = "kein Verwendungszweck"

    /**
     * These kind labels are separate from the split options below, although kindFee and optionFee
     * currently hold the same text. They must be edited separately.
     */
    const val kindInvoice = "Rechnung"
    const val kindPayable = "Eingangsrechnung"
    const val kindExpense = "Ausgabe"
    const val kindReceipt = "Beleg"
    const val kindFee = "Bankgebühr"
    const val kindPrivate = "Privat"

    /**
     * Matches the level key exactly and case-sensitively. Only "Hohe" and "Mögliche" get their own
     * wording, and every other string falls through to "Schwach". For example, levelLabel("Hohe")
     * gives "Hohe Übereinstimmung", while levelLabel("hohe") gives "Schwach". Callers must pass
     * the keys spelled exactly as in the when branches.
     */
    fun levelLabel(level: String) = when (level) {
        "Hohe" -> "Hohe Übereinstimmung"
        "Mögliche" -> "Mögliche Übereinstimmung"
        else -> "Schwach"
    }

    /**
     * Builds the text from the score and levelLabel. For example, scorePill(87, "Hohe") gives "87
     * % Hohe Übereinstimmung". The score is not clamped, so a value of 120 would show as "120 %".
     * The level text comes only from levelLabel, not from the score.
     */
    fun scorePill(score: Int, level: String) = "$score % ${levelLabel(level)}"

    const val detailsTitle = "Details zum Vorschlag"
    const val detailsOpen = "Beleg öffnen"
    const val detailsClose = "Schließen"
    const val detailNumber = "Nummer"
    const val detailParty = "Partner"
    const val detailOpenAmount = "Offener Betrag"
    const val detailOriginal = "Gesamtbetrag"
    const val detailDue = "Fällig"
    const val detailIssue = "Datum"
    const val detailReasons = "Warum dieser Vorschlag"
    const val detailBooking = "Buchung"

    /**
     * The label argument is inserted verbatim, so the caller decides how an invoice or expense is
     * named in the sentence.
     */
    fun matchedTo(label: String) = "Zugeordnet zu $label"
    fun bookingCreated(text: String) = "Buchung $text erstellt · Protokolleintrag gespeichert"
    /**
     * The remaining argument is a ready-formatted amount string. This function adds no currency
     * sign or rounding of its own.
     */
    fun partialTitle(remaining: String) = "Teilweise zugeordnet · noch $remaining offen"
    /**
     * Uses the same "Zugeordnet zu" wording as matchedTo and adds a sentence about moving on to
     * the next open transaction.
     */
    fun advanced(label: String) = "Zugeordnet zu $label. Weiter mit dem nächsten offenen Umsatz."

    const val splitTitle = "Umsatz aufteilen"
    const val splitSubtitle =
        "Verteilen Sie den Betrag auf mehrere Rechnungen, Ausgaben oder Gebühren."
    const val splitTarget = "Zuordnung"
    const val splitAmount = "Betrag"
    const val splitAddRow = "Zeile hinzufügen"
    const val splitRemove = "Zeile entfernen"
    const val splitRemaining = "Noch zu verteilen"
    const val splitBalanced = "Vollständig verteilt"
    const val splitOver = "Zu viel verteilt"
    const val splitPick = "Zuordnung wählen"
    const val cancel = "Abbrechen"
    const val optionFee = "Bankgebühr"

    const val optionPrivateOut = "Privatentnahme"
    const val optionPrivateIn = "Privateinlage"

    /**
     * The 19 % rate is part of the literal label. If the expense option is ever booked with
     * another rate, this text does not follow it.
     */
    const val optionExpense = "Neue Ausgabe (19 % USt)"

    const val searchTitle = "Manuell suchen"
    const val searchSubtitleIncoming =
        "Offene Rechnungen nach Nummer, Kunde oder Betrag suchen."
    const val searchSubtitleOutgoing =
        "Offene Eingangsrechnungen und Belege nach Nummer, Lieferant oder Betrag suchen."
    const val searchPlaceholder = "Nummer, Name oder Betrag"
    const val searchEmpty = "Keine offenen Posten gefunden."
    const val searchManualPayment = "Zahlung schon erfasst? Manuelle Zahlung öffnen"

    const val expenseTitle = "Als Ausgabe buchen"
    const val expenseSubtitle =
        "Legt eine neue Ausgabe an und bucht sie gegen dieses Bankkonto."
    const val expenseMerchant = "Lieferant / Händler"
    const val expenseDescription = "Beschreibung"
    const val expenseVat = "USt-Satz"
    const val expenseCategory = "Aufwandskonto"
    const val expenseCategoryAuto = "Automatisch wählen"
    const val expenseAmount = "Betrag"
    const val expenseBook = "Ausgabe buchen"

    const val receiptVatTitle = "USt prüfen"
    /**
     * Joining the two literals with + still counts as a constant expression, which is why this can
     * stay a const val. The three rates offered are written into the text itself.
     */
    const val receiptVatText =
        "Auf dem Beleg wurde kein Steuerbetrag erkannt. Bitte den Steuersatz wählen " +
            "(19 %, 7 % oder 0 %), bevor er als Ausgabe gebucht wird."
    const val receiptVatPlaceholder = "Bitte wählen"

    const val overTitle = "Überzahlung zuordnen"
    const val overCredit = "Als Kundenguthaben anlegen"
    const val overCreditHint =
        "Der Überschuss bleibt als Guthaben des Kunden offen (Bank an Forderungen)."
    const val overDifference = "Differenz auf ein Konto buchen"
    const val overDifferenceHint =
        "Der Überschuss wird gegen das gewählte Konto gebucht."
    const val overAccount = "Konto"
    const val overConfirm = "Zuordnen und buchen"

    /**
     * The excess argument is an already formatted amount inserted once into the question. No sign
     * or comparison is applied here.
     */
    fun overText(excess: String) =
        "Der Umsatz ist um $excess höher als der offene Betrag. Wie soll der Überschuss behandelt werden?"
    /**
     * Puts the reference between German low and high quotation marks. The reference is not escaped
     * or shortened, so quotes or long texts inside it appear unchanged.
     */
    fun purposeLine(date: String, reference: String) = "$date · Verwendungszweck: „$reference“"
    fun dueOn(date: String) = "fällig $date"

    const val importFinishedNotification = "Kontoauszug importiert"

    const val txFilterAll = "Alle"
    const val txFilterOpen = "Offen"
    const val txFilterMatched = "Zugeordnet"
    const val txFilterPartial = "Teilweise"
    const val txFilterIgnored = "Ignoriert"
    const val txSearchPlaceholder = "Name, Verwendungszweck oder IBAN"
    const val txFrom = "Von"
    const val txTo = "Bis"
    const val txMin = "Betrag ab"
    const val txMax = "Betrag bis"
    const val txAccount = "Konto"
    const val txResetFilters = "Filter zurücksetzen"

    /**
     * Compares an Int page size against a Long total. With shown 50 and total 120 the result is
     * "50 von 120 Umsätzen geladen". With shown 120 and total 120, or any shown above total, it is
     * just "120 Umsätze". The second form switches to the dative "Umsätzen" after "von".
     */
    fun txCount(shown: Int, total: Long): String =
        if (shown >= total) "$total Umsätze" else "$shown von $total Umsätzen geladen"

    /**
     * For example, accountCounts(40, 5) gives "40 Umsätze · 5 offen". The open count is not
     * checked against the total.
     */
    fun accountCounts(total: Long, open: Long): String = "$total Umsätze · $open offen"

    const val colDate = "Datum"
    const val colCounterparty = "Auftraggeber / Empfänger"
    const val colReference = "Verwendungszweck"
    const val colAmount = "Betrag"
    const val colStatus = "Status"
    const val colAccount = "Konto"
    const val txEmptyTitle = "Keine Umsätze gefunden"
    const val txEmptySubtitle = "Passen Sie die Filter an oder importieren Sie einen Kontoauszug."
    const val txOpenInReconciliation = "Im Abgleich öffnen"
    /**
     * The message names the expected input pattern of day, month and four-digit year separated by
     * dots.
     */
    const val txDateInvalid = "Datum bitte als TT.MM.JJJJ eingeben."

    const val accountsTitle = "Bankkonten"
    const val accountsTotal = "Gesamtsaldo"
    const val accountLedger = "Buchungskonto"
    const val accountShowTransactions = "Umsätze anzeigen"
    const val accountEdit = "Bearbeiten"
    const val accountDeactivate = "Deaktivieren"
    const val accountActivate = "Aktivieren"
    const val accountInactive = "Inaktiv"
    const val accountAddCardTitle = "Konto hinzufügen"
    const val accountAddCardText = "Weiteres Bankkonto für Import und Abgleich anlegen"

    const val accountFormNew = "Bankkonto hinzufügen"
    const val accountFormEdit = "Bankkonto bearbeiten"
    const val accountName = "Kontobezeichnung"
    const val accountNamePlaceholder = "z. B. Geschäftskonto"
    const val accountBank = "Bank"
    const val accountBankPlaceholder = "z. B. Sparkasse Leipzig"
    const val accountIban = "IBAN"
    const val accountBic = "BIC"
    const val accountOpening = "Anfangssaldo"
    const val accountOpeningDate = "Saldo vom"
    const val accountLedgerAuto = "Neues Konto automatisch anlegen"
    const val accountSave = "Speichern"
    const val accountCreate = "Konto anlegen"
    const val accountOpeningHint = "Saldo zum Stichtag, ab dem Umsätze importiert werden."

    const val importsTitle = "Importverlauf"
    const val importsEmptyTitle = "Noch keine Importe"
    const val importsEmptySubtitle =
        "Importierte Kontoauszüge erscheinen hier und lassen sich bei Bedarf rückgängig machen."
    const val colImportFile = "Datei"
    const val colImportFormat = "Format"
    const val colImportAt = "Importiert"
    const val colImportRows = "Zeilen"
    const val colImportNew = "Neu"
    const val colImportDup = "Duplikate"
    const val colImportPeriod = "Zeitraum"
    const val colImportStatus = "Status"
    const val importUndo = "Rückgängig"
    const val importUndone = "Rückgängig gemacht"
    const val importActive = "Importiert"
    const val importUndoTitle = "Import rückgängig machen?"
    const val importUndoConfirm = "Import rückgängig machen"
    /**
     * The count is Long here, while importUndoneDone takes an Int. Callers convert between the two
     * as needed. The file name is wrapped in plain double quotes without escaping, for example
     * importUndoText("a.csv", 12).
     */
    fun importUndoText(file: String, count: Long) =
        "Die $count Umsätze aus \"$file\" werden entfernt. Das geht nur, solange keiner davon zugeordnet ist."
    fun importUndoneDone(count: Int) = "$count Umsätze entfernt."
    /**
     * Combines an already formatted date, the format name and the duplicate count. For example, a
     * format of "CSV" and 3 duplicates end with "· CSV · 3 Duplikate übersprungen".
     */
    fun importCaption(date: String, format: String, duplicates: Long) =
        "Import $date · $format · $duplicates Duplikate übersprungen"

    const val wizardTitle = "Kontoauszug importieren"
    const val stepFile = "Datei wählen"
    const val stepFormat = "Format prüfen"
    const val stepMapping = "Spalten zuordnen"
    const val stepPreview = "Vorschau"
    const val stepImport = "Importieren"
    /**
     * No range check is made, so stepOf(2, 5) gives "Schritt 2 von 5", and a step beyond the total
     * is printed just as given.
     */
    fun stepOf(n: Int, total: Int) = "Schritt $n von $total"
    const val wizardBack = "Zurück"
    const val wizardNext = "Weiter"
    const val wizardImportButton = "Jetzt importieren"
    const val wizardBackToBanking = "Zum Bankabgleich"
    const val wizardAnother = "Weitere Datei importieren"

    const val dropTitle = "Kontoauszug hierher ziehen"
    const val dropSubtitle = "CSV, CAMT.052/053 (XML) oder MT940"
    const val dropChoose = "Datei auswählen"
    const val dropFileDialogTitle = "Kontoauszug wählen"
    const val fileChosen = "Ausgewählte Datei"

    const val formatDetected = "Erkanntes Format"
    const val formatEncoding = "Zeichenkodierung"
    const val formatDelimiter = "Trennzeichen"
    const val formatDate = "Datumsformat"
    const val formatDecimal = "Dezimaltrennzeichen"
    const val formatHeaderRow = "Kopfzeile"
    const val formatHasHeader = "Datei hat eine Kopfzeile"
    const val formatAccount = "Bankkonto"
    const val formatAccountHint = "Auf dieses Konto werden die Umsätze gebucht."
    const val formatTemplate = "Gespeicherte Vorlage"
    const val formatTemplateNone = "Keine Vorlage"
    const val formatBankProfile = "Erkannte Bankvorlage"
    const val formatCamtHint =
        "Die Datei enthält strukturierte Umsätze. Spalten müssen nicht zugeordnet werden."
    const val formatRows = "Zeilen"
    const val formatIbanFile = "IBAN in der Datei"
    const val formatIbanMismatch =
        "Die IBAN in der Datei gehört zu einem anderen Konto. Bitte das Konto prüfen."
    const val formatIbanMismatchAllow = "Trotzdem auf dieses Konto importieren"
    const val formatSample = "Erste Zeilen der Datei"
    /**
     * Returns its argument unchanged, so format identifiers are shown exactly as the caller passes
     * them.
     */
    fun formatName(format: String): String = format

    const val mappingIntro =
        "Ordnen Sie die Spalten der Datei den Feldern zu. Buchungsdatum und Betrag sind Pflicht."
    const val mappingField = "Feld"
    const val mappingColumn = "Spalte der Datei"
    const val mappingExample = "Beispiel"
    const val mappingNone = "nicht zugeordnet"
    const val mappingBookingDate = "Buchungsdatum"
    const val mappingValueDate = "Wertstellung"
    const val mappingName = "Auftraggeber / Empfänger"
    const val mappingIban = "IBAN Gegenseite"
    const val mappingReference = "Verwendungszweck"
    const val mappingAmount = "Betrag"
    const val mappingDebit = "Soll"
    const val mappingCredit = "Haben"
    const val mappingRequired = "Pflicht"
    const val mappingSaveTemplate = "Zuordnung als Vorlage speichern"
    const val mappingTemplateName = "Name der Vorlage"

    const val previewIntro =
        "So werden die Umsätze importiert. Bereits importierte Umsätze werden übersprungen."
    const val previewNew = "Neu"
    const val previewDuplicate = "Duplikat"
    const val previewTotals = "Summen"
    const val previewIn = "Eingänge"
    const val previewOut = "Ausgänge"
    const val previewPeriod = "Zeitraum"
    const val previewWarnings = "Hinweise"
    const val previewTruncated = "Es werden nur die ersten Zeilen angezeigt."
    const val previewNothingNew = "Alle Umsätze der Datei sind bereits importiert. Es wird nichts geändert."

    const val importing = "Import läuft"
    const val doneTitle = "Import abgeschlossen"
    const val doneNothing = "Nichts zu importieren"
    const val doneNothingText = "Alle Umsätze waren bereits vorhanden. Es wurde nichts geändert."
    const val doneReconcile = "Jetzt abgleichen"
    const val doneNothingBooked =
        "Es wurde noch nichts gebucht. Die Zuordnung erfolgt erst nach Ihrer Bestätigung im Bankabgleich."

    /**
     * The skipped-rows part is added only when skipped is above zero. For example, (8, 2, 0) gives
     * "8 neu · 2 Duplikate", while (8, 2, 3) adds " · 3 Zeilen übersprungen". A negative value is
     * treated the same as zero.
     */
    fun previewCounts(newCount: Int, dup: Int, skipped: Int) =
        "$newCount neu · $dup Duplikate" + (if (skipped > 0) " · $skipped Zeilen übersprungen" else "")
    /**
     * Always shows both numbers, even when they are zero. For example, doneText(8, 2) gives "8
     * Umsätze importiert, 2 Duplikate übersprungen."
     */
    fun doneText(imported: Int, duplicates: Int) = "$imported Umsätze importiert, $duplicates Duplikate übersprungen."
    const val noAccountWarning = "Legen Sie zuerst ein Bankkonto an."

    const val colNew = "Status"
    const val previewColDate = "Datum"
    const val previewColName = "Name"
    const val previewColReference = "Verwendungszweck"
    const val previewColAmount = "Betrag"
}
