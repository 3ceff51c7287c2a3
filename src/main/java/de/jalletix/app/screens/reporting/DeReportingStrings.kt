package de.jalletix.app.screens.reporting

import de.jalletix.domain.tax.DateRange

/**
 * German reporting strings, using the terms of the EÜR: Betriebseinnahmen and Betriebsausgaben,
 * Gewinn or Verlust.
 */
internal object DeReportingStrings : ReportingStringsSpec {

    // titles
    override val title = "Auswertungen"
    override val subtitle = "Jeder Betrag öffnet die zugrundeliegenden Buchungen"

    // export
    override val pdf = "PDF"
    override val csv = "CSV"
    override val datevExport = "DATEV-Export"

    // period
    override val modeYtd = "Jahr bis heute"
    override val modeMonth = "Monat"
    override val modeQuarter = "Quartal"
    override val modeYear = "Jahr"
    override val modeCustom = "Benutzerdefiniert"
    override val customFrom = "Von"
    override val customTo = "Bis"
    override val customApply = "Übernehmen"
    /**
     * The hint asks for day.month.four-digit-year input, such as 01.03.2024, and for the start
     * date to come before the end date; only the text lives here.
     */
    override val customInvalid = "Bitte geben Sie zwei gültige Daten (TT.MM.JJJJ) ein, Von vor Bis."
    /**
     * Any integer is formatted without a range check, so 3 gives "Q3" and 5 would give "Q5";
     * keeping the number within one to four is up to the caller.
     */
    override fun quarterLabel(number: Int) = "Q$number"

    // EÜR
    override fun eurTitle(range: DateRange, wholeYear: Boolean): String =
        if (wholeYear) "Einnahmenüberschussrechnung ${range.from.year}" else "Einnahmenüberschussrechnung"
    /**
     * The income and expense headers are upper case, while the sums and the profit and loss labels
     * below them are in normal case.
     */
    override val incomeHeader = "BETRIEBSEINNAHMEN"
    override val expenseHeader = "BETRIEBSAUSGABEN"
    override val sumIncome = "Summe Einnahmen"
    override val sumExpenses = "Summe Ausgaben"
    override val profit = "Gewinn"
    override val loss = "Verlust"
    /**
     * Only a count of exactly 1 takes the singular; 0 gives "0 Buchungen", and every other value,
     * negatives included, also takes the plural.
     */
    override fun entryCount(count: Int) = if (count == 1) "1 Buchung" else "$count Buchungen"
    override val margin = "Umsatzrendite"
    /**
     * "Ø" is the usual German sign for an average.
     */
    override val avgProfitPerMonth = "Ø Gewinn / Monat"
    override val revenueByCustomer = "Umsatz nach Kunde"
    /**
     * The label itself tells the reader that these amounts are left out of both sums, in line with
     * the interface's rule.
     */
    override val nonDeductible = "Nicht abzugsfähig (in keiner Summe enthalten)"
    override val noData = "Keine Buchungen im gewählten Zeitraum"
    /**
     * The wording and plural rule are the same as entryCount, so both methods give equal text for
     * equal counts.
     */
    override fun bookingCount(count: Int) = if (count == 1) "1 Buchung" else "$count Buchungen"

    // ustVA
    override val filterCustomer = "Kunde"
    override val filterTaxType = "Steuerart"
    override val allCustomers = "Alle Kunden"
    override val allTaxTypes = "Alle Steuerarten"
    override val kpiNet = "Umsatz netto"
    override val kpiVat = "Umsatzsteuer"
    override val kpiGross = "Umsatz brutto"
    override val kpiInvoices = "Rechnungen"
    override val chartRevenue = "Umsatz (netto)"
    override val chartExpenses = "Ausgaben"
    override val byMonth = "Nach Monat"
    override val byCustomer = "Nach Kunde"
    override val byTaxType = "Nach Steuerart"
    override val colMonth = "Monat"
    override val colInvoices = "Rechnungen"
    override val colNet = "Netto"
    /**
     * "USt" is the short form of the kpiVat label "Umsatzsteuer", which suits a narrow table
     * column.
     */
    override val colVat = "USt"
    override val colGross = "Brutto"

    // expenses
    override val colRank = "#"
    override val groupCategory = "Kategorie"
    override val groupSupplier = "Lieferant"
    override val groupAccount = "Konto"
    override val groupMonth = "Monat"
    override val kpiTotalExpenses = "Ausgaben gesamt (netto)"

    // series
    override val kpiRevenue = "Umsatz"
    override val kpiExpenses = "Ausgaben"
    override val kpiResult = "Ergebnis"
    override val colRevenue = "Umsatz"
    override val colExpenses = "Ausgaben"
    override val colResult = "Ergebnis"
    override val colCumulative = "Kumuliert"

    // cashflow
    override val kpiOpening = "Anfangsbestand"
    override val kpiInflow = "Einzahlungen"
    override val kpiOutflow = "Auszahlungen"
    override val kpiClosing = "Endbestand"
    override val colInflow = "Einzahlungen"
    override val colOutflow = "Auszahlungen"
    override val colNetFlow = "Saldo"
    override val colEndBalance = "Endbestand"
    /**
     * This is the only cashflow text that explains what the balances cover: bank and cash, each by
     * booking date.
     */
    override val cashflowHint = "Bank und Kasse, jeweils nach Buchungsdatum"

    // customers
    override val colCustomer = "Kunde"
    override val colShare = "Anteil"
    override val colPaymentDays = "Ø Zahlungsdauer"
    /**
     * A null value means there is no average to show and gives a dash; 1 gives "1 Tag", and any
     * other number, 0 included, gives "n Tage".
     */
    override fun paymentDays(days: Int?): String = when {
        days == null -> "–"
        days == 1 -> "1 Tag"
        else -> "$days Tage"
    }
    override val total = "Gesamt"

    // notices
    override fun exported(fileName: String) = "Bericht gespeichert: $fileName"
    override val loadError = "Die Auswertungen konnten nicht geladen werden."
    override val dismiss = "Schließen"
}
