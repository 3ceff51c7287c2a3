/*
 * Supplies every German text of the tax screens by implementing TaxStringsSpec: the VAT pre-return
 * with its checks, and the yearly overview. Fixed labels are plain string properties. Functions
 * build text from counts, dates, period numbers or check kinds. The object holds no state, so
 * callers can read any member in any order.
 */
package de.jalletix.app.screens.tax

import de.jalletix.domain.tax.TaxCheckKind
import de.jalletix.domain.tax.TaxPeriodType

internal object DeTaxStrings : TaxStringsSpec {
    override val ustvaTitle = "Umsatzsteuer-Voranmeldung"
    override val ustvaSubtitle = "Berechnet aus Ihren Buchungen · ELSTER-Übermittlung folgt in einer späteren Version"
    override val overviewTitle = "Umsatzsteuer-Übersicht"
    override val overviewSubtitle = "Umsatzsteuer, Vorsteuer und Zahllast je Zeitraum"
    override fun kennzahlen(period: String) = "Kennzahlen · $period"
    override fun basisLine(basis: String, chart: String) = "$basis · $chart"
    override val colKz = "Kz."
    override val colLabel = "Bezeichnung"
    override val colBase = "Bemessungsgrundlage"
    override val colTax = "Steuer"
    override val resultLabel = "Verbleibende Umsatzsteuer-Vorauszahlung"
    override val noEntries = "Keine Buchungen"
    /**
     * Only a count of exactly 1 takes the singular. 0, negatives and every other value take the
     * plural, so 0 gives "0 Buchungen".
     */
    override fun entryCount(count: Int) = if (count == 1) "1 Buchung" else "$count Buchungen"
    override val dueTitle = "Voraussichtliche Zahllast"
    override val refundTitle = "Voraussichtliche Erstattung"
    /**
     * A null office drops the " · " separator along with the office, so ("31.05.", null) gives
     * "Fällig am 31.05.".
     */
    override fun dueLine(date: String, office: String?) =
        if (office != null) "Fällig am $date · $office" else "Fällig am $date"
    override val notRequired =
        "Als Kleinunternehmer geben Sie keine Umsatzsteuer-Voranmeldung ab. Für diesen Zeitraum ist nichts zu melden."
    override val checksTitle = "Vor der Abgabe prüfen"
    /**
     * For each kind, a count of 0 gives an all-clear phrase, 1 the singular and any other value
     * the plural. For example, (UNMATCHED_BANK, 3) gives "3 Bankumsätze nicht zugeordnet". The
     * when has no else branch, so a new TaxCheckKind stops compilation until a branch is added
     * here and in checkSub and checkLink.
     */
    override fun checkTitle(kind: TaxCheckKind, count: Long): String = when (kind) {
        TaxCheckKind.UNMATCHED_BANK -> if (count == 0L) "Alle Bankumsätze zugeordnet"
            else if (count == 1L) "1 Bankumsatz nicht zugeordnet" else "$count Bankumsätze nicht zugeordnet"
        TaxCheckKind.UNBOOKED_RECEIPTS -> if (count == 0L) "Alle Belege gebucht"
            else if (count == 1L) "1 Beleg noch nicht gebucht" else "$count Belege noch nicht gebucht"
        TaxCheckKind.MISSING_TAX_CODE -> if (count == 0L) "Steuerschlüssel vollständig"
            else if (count == 1L) "1 Buchung ohne Steuerschlüssel" else "$count Buchungen ohne Steuerschlüssel"
        TaxCheckKind.VAT_INCONSISTENT -> if (count == 0L) "USt-Summen konsistent"
            else if (count == 1L) "1 Buchung mit abweichender USt" else "$count Buchungen mit abweichender USt"
        TaxCheckKind.OUTSIDE_PERIOD -> if (count == 0L) "Buchungsdaten im Zeitraum"
            else if (count == 1L) "1 Buchung außerhalb des Zeitraums" else "$count Buchungen außerhalb des Zeitraums"
        TaxCheckKind.MISSING_DOCUMENTS -> if (count == 0L) "Alle Vorsteuer-Buchungen mit Beleg"
            else if (count == 1L) "1 Vorsteuer-Buchung ohne Beleg" else "$count Vorsteuer-Buchungen ohne Beleg"
    }
    /**
     * ok selects between a confirmation and a hint about what the open check affects.
     * UNBOOKED_RECEIPTS returns an empty string when ok.
     */
    override fun checkSub(kind: TaxCheckKind, ok: Boolean): String = when (kind) {
        TaxCheckKind.UNMATCHED_BANK -> if (ok) "Import ist vollständig zugeordnet" else "Können Vorsteuer oder Umsätze betreffen"
        TaxCheckKind.UNBOOKED_RECEIPTS -> if (ok) "" else "Vorsteuer wird erst nach Buchung berücksichtigt"
        TaxCheckKind.MISSING_TAX_CODE -> if (ok) "Alle Buchungen im Zeitraum zugeordnet" else "Umsatz oder Vorsteuer ohne Kennzahl"
        TaxCheckKind.VAT_INCONSISTENT -> if (ok) "Rechnungen und Buchungen stimmen überein" else "Rechnung und Buchung weichen ab"
        TaxCheckKind.OUTSIDE_PERIOD -> if (ok) "Keine Buchungen außerhalb des Zeitraums" else "Belegdatum weicht ab oder Entwurf im Zeitraum"
        TaxCheckKind.MISSING_DOCUMENTS -> if (ok) "Belege sind angehängt" else "Für den Vorsteuerabzug wird der Beleg benötigt"
    }
    /**
     * The result depends only on the kind, not on whether the check passed. Three kinds share
     * "Journal" and two share "Belege".
     */
    override fun checkLink(kind: TaxCheckKind): String = when (kind) {
        TaxCheckKind.UNMATCHED_BANK -> "Banking"
        TaxCheckKind.UNBOOKED_RECEIPTS -> "Belege"
        TaxCheckKind.MISSING_TAX_CODE, TaxCheckKind.VAT_INCONSISTENT, TaxCheckKind.OUTSIDE_PERIOD -> "Journal"
        TaxCheckKind.MISSING_DOCUMENTS -> "Belege"
    }
    override val linkBooking = "Buchung"
    override val disclaimer =
        "Bei Unsicherheit zur steuerlichen Einordnung stimmen Sie die Werte bitte mit Ihrer Steuerberatung ab."
    override val exportReport = "Bericht exportieren"
    override val exportPdf = "Als PDF speichern"
    override val exportCsv = "Als CSV speichern"
    override fun exported(fileName: String) = "Bericht gespeichert: $fileName"
    override val markPrepared = "Als vorbereitet speichern"
    override val prepared = "Der Zeitraum wurde als „Vorbereitet“ gespeichert."
    override val loadError = "Die Steuerdaten konnten nicht geladen werden."
    override val dismiss = "Schließen"
    override val sendElster = "An ELSTER senden"
    override val soon = "bald"
    /**
     * For MONTH, number is a 1-based index into the twelve month names, so 4 gives "April", and 0
     * or 13 throws IndexOutOfBoundsException. QUARTER inserts number unchecked, so 2 gives "Q2".
     * YEAR ignores number.
     */
    override fun periodChoice(type: TaxPeriodType, number: Int): String = when (type) {
        TaxPeriodType.MONTH -> listOf(
            "Januar", "Februar", "März", "April", "Mai", "Juni",
            "Juli", "August", "September", "Oktober", "November", "Dezember",
        )[number - 1]
        TaxPeriodType.QUARTER -> "Q$number"
        TaxPeriodType.YEAR -> "Jahr"
    }
    /**
     * The YEAR label is the same text that periodChoice returns for YEAR.
     */
    override fun typeLabel(type: TaxPeriodType): String = when (type) {
        TaxPeriodType.MONTH -> "Monat"
        TaxPeriodType.QUARTER -> "Quartal"
        TaxPeriodType.YEAR -> "Jahr"
    }
    override val kpiOutput = "Umsatzsteuer"
    override val kpiInput = "Vorsteuer"
    override val kpiPayable = "Zahllast"
    override val kpiRefund = "Erstattung"
    override val colPeriod = "Zeitraum"
    override val colOutput = "Umsatzsteuer"
    override val colInput = "Vorsteuer"
    override val colBalance = "Saldo"
    override val colStatus = "Status"
    /**
     * The year is inserted as-is, so 2024 gives "Summe 2024".
     */
    override fun totalRow(year: Int) = "Summe $year"
    override val overviewOpenHint = "Zeile anklicken, um die Voranmeldung zu öffnen"
}
