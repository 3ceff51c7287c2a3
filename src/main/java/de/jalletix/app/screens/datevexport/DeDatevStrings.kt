/*
 * Supplies the German text for the DATEV export screen as one stateless object implementing
 * DatevStringsSpec. Fixed labels are constant properties, while lines that depend on a number are
 * functions that take a count and build the sentence. Nothing is stored between calls, so callers
 * can read properties and call the functions in any order.
 */
package de.jalletix.app.screens.datevexport

/**
 * German copy for the DATEV export screen.
 */
internal object DeDatevStrings : DatevStringsSpec {
    override val title: String = "DATEV-Export"
    override val periodLabel: String = "Zeitraum"
    override val chartLabel: String = "Kontenrahmen"
    override val consultantLabel: String = "Beraternummer"
    override val clientLabel: String = "Mandantennummer"
    override val optMasterData: String = "Debitoren & Kreditoren (Stammdaten)"
    override val optDocumentLinks: String = "Belegverknüpfungen (Beleginfo)"
    override val optDocumentFiles: String = "Belegdateien beifügen"
    override val formatLine: String = "Format EXTF Buchungsstapel · Version 700"
    override val show: String = "Anzeigen"
    override val hide: String = "Ausblenden"
    override val cancel: String = "Abbrechen"
    override val create: String = "Export erstellen"
    override val creating: String = "Export wird erstellt …"
    override val done: String = "Fertig"
    override val successTitle: String = "Export erstellt"
    override val revealMac: String = "Im Finder zeigen"
    override val revealWin: String = "Im Explorer anzeigen"
    override val loggedSuffix: String = "im Protokoll vermerkt"
    override val noBookingsLine: String = "Keine festgeschriebenen Buchungen im Zeitraum"
    override val missingDataTitle: String = "Beraterdaten fehlen"
    /**
     * The two literals are joined with `+`, and the first ends in a space so the two sentences do
     * not run together.
     */
    override val missingDataText: String =
        "Beraternummer und Mandantennummer fehlen in den Firmendaten. " +
            "Ergänzen Sie sie unter Einstellungen, damit DATEV den Export zuordnen kann."
    override val entryFallback: String = "Buchung"

    /**
     * The count is inserted unchanged, with no separate singular branch, unlike `withoutDocument`
     * and `errorsLine`.
     */
    override fun checked(count: Int): String =
        "$count Buchungen geprüft · Konten, Datumsangaben, Steuerschlüssel"

    /**
     * Only a count of exactly 1 takes the singular text. Zero and every other value fall through
     * to the plural, so `withoutDocument(0)` gives "0 Buchungen ohne Beleg · Export trotzdem
     * möglich".
     */
    override fun withoutDocument(count: Int): String =
        if (count == 1) "1 Buchung ohne Beleg · Export trotzdem möglich"
        else "$count Buchungen ohne Beleg · Export trotzdem möglich"

    /**
     * The verb agrees with the count: `errorsLine(1)` gives "1 Fehler verhindert den Export", and
     * `errorsLine(3)` gives "3 Fehler verhindern den Export".
     */
    override fun errorsLine(count: Int): String =
        if (count == 1) "1 Fehler verhindert den Export"
        else "$count Fehler verhindern den Export"

    /**
     * The count is used as given, so `moreEntries(4)` gives "… und 4 weitere".
     */
    override fun moreEntries(count: Int): String = "… und $count weitere"
}
