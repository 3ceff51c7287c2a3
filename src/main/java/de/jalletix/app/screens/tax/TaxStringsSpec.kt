package de.jalletix.app.screens.tax

import de.jalletix.domain.tax.TaxCheckKind
import de.jalletix.domain.tax.TaxPeriodType

/**
 * All user-facing German text of the tax screens, implemented by [DeTaxStrings].
 */
internal interface TaxStringsSpec {
    /**
     * Text for the single-period advance return view; the overview* members further down serve the
     * yearly table.
     */
    val ustvaTitle: String
    val ustvaSubtitle: String
    /** "Kennzahlen · [period]". */
    fun kennzahlen(period: String): String

    /** The report basis line. */
    fun basisLine(basis: String, chart: String): String
    val colKz: String
    val colLabel: String
    val colBase: String
    val colTax: String
    val resultLabel: String
    val noEntries: String

    /** "3 Buchungen" / "1 Buchung". */
    fun entryCount(count: Int): String
    val dueTitle: String
    val refundTitle: String

    /** "Fällig am <date> · <office>" — [office] may be null. */
    fun dueLine(date: String, office: String?): String
    val notRequired: String
    val checksTitle: String
    /**
     * The same title serves both states: count 0 yields the all-clear wording, any other count
     * names the open items.
     */
    fun checkTitle(kind: TaxCheckKind, count: Long): String

    /** A subline for an OK check, or a hint for an open one. */
    fun checkSub(kind: TaxCheckKind, ok: Boolean): String
    /**
     * This returns the label of the screen a check leads to. Several kinds may return the same
     * label.
     */
    fun checkLink(kind: TaxCheckKind): String
    val linkBooking: String
    val disclaimer: String
    val exportReport: String
    val exportPdf: String
    val exportCsv: String
    fun exported(fileName: String): String
    val markPrepared: String
    val prepared: String
    val loadError: String
    val dismiss: String
    val sendElster: String
    val soon: String

    /** "April" / "Q2" / "Jahr". */
    fun periodChoice(type: TaxPeriodType, number: Int): String

    /** "Monat" / "Quartal" / "Jahr". */
    fun typeLabel(type: TaxPeriodType): String

    val overviewTitle: String
    val overviewSubtitle: String
    val kpiOutput: String
    val kpiInput: String
    val kpiPayable: String
    val kpiRefund: String
    val colPeriod: String
    val colOutput: String
    val colInput: String
    val colBalance: String
    val colStatus: String

    /** "Summe <year>" — the table's yearly total row label. */
    fun totalRow(year: Int): String
    val overviewOpenHint: String
}
