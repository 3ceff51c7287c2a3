package de.jalletix.domain.reporting

import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.tax.DateRange
import de.jalletix.domain.tax.TaxCheckKind
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.TaxPeriodStatus
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.domain.tax.VatBasis

/**
 * Deutsche Bezeichnungen und Zahlenformate für die Berichte.
 */
object ReportFormat {
    /** Die deutschen Monatsnamen, Januar bis Dezember. */
    val monthNames =
        listOf(
            "Januar",
            "Februar",
            "März",
            "April",
            "Mai",
            "Juni",
            "Juli",
            "August",
            "September",
            "Oktober",
            "November",
            "Dezember",
        )

    /** Abgekürzte Monatsnamen. */
    val monthShort =
        listOf("Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez")

    /** Der Name des Monats [month] (1 bis 12). */
    fun monthName(month: Int): String = monthNames[month - 1]

    /** Schreibt einen Monatsschlüssel als Monatsname und Jahr aus. */
    fun monthLabel(key: String): String = "${monthName(monthKeyMonth(key))} ${monthKeyYear(key)}"

    /** Schreibt einen Buchungszeitraum in Klartext um: "Januar 2026", "Q2 2026" oder "2026". */
    fun periodLabel(key: TaxPeriodKey): String = when (key.type) {
        // For MONTH, key.number is the month 1 to 12 and goes through monthName, which indexes
        // with number - 1, so any other value throws. For QUARTER it is printed unchecked.
        TaxPeriodType.MONTH -> "${monthName(key.number)} ${key.year}"
        TaxPeriodType.QUARTER -> "Q${key.number} ${key.year}"
        TaxPeriodType.YEAR -> "${key.year}"
    }

    /** Die Datumsspanne als „von – bis“. */
    fun rangeLabel(range: DateRange): String =
        "${GermanFormat.date(range.from)} – ${GermanFormat.date(range.to)}"

    /** Nennt, nach welchem Versteuerungsprinzip die Umsatzsteuer eines Zeitraums entsteht. */
    fun basisLabel(basis: VatBasis): String = when (basis) {
        VatBasis.SOLL -> "Soll-Versteuerung (vereinbarte Entgelte)"
        VatBasis.IST -> "Ist-Versteuerung (vereinnahmte Entgelte)"
    }

    /** Die Bezeichnung des Bearbeitungsstands eines Zeitraums. */
    fun statusLabel(status: TaxPeriodStatus): String = when (status) {
        TaxPeriodStatus.OPEN -> "Offen"
        TaxPeriodStatus.PREPARED -> "Vorbereitet"
        TaxPeriodStatus.EXPORTED -> "Exportiert"
    }

    /** Die Bezeichnung einer Prüfart. */
    fun checkLabel(kind: TaxCheckKind): String = when (kind) {
        TaxCheckKind.UNMATCHED_BANK -> "Nicht zugeordnete Bankumsätze"
        TaxCheckKind.UNBOOKED_RECEIPTS -> "Belege ohne Buchung"
        TaxCheckKind.MISSING_TAX_CODE -> "Buchungen ohne Steuerschlüssel"
        TaxCheckKind.VAT_INCONSISTENT -> "Uneinheitliche Umsatzsteuer-Summen"
        TaxCheckKind.OUTSIDE_PERIOD -> "Buchungen außerhalb des Zeitraums"
        TaxCheckKind.MISSING_DOCUMENTS -> "Buchungen ohne Beleg"
    }

    /** Ein Centbetrag, formatiert über [GermanFormat.money]. */
    fun money(cents: Long): String = GermanFormat.money(centsToMoney(cents))

    /**
     * Ein Geldbetrag in Cent für eine Tabellenkalkulations-Zelle: nur Zahl mit Komma, kein
     * Währungszeichen.
     */
    fun csvAmount(cents: Long): String {
        // The sign is split off first because Kotlin's % keeps the dividend's sign: -1205 % 100 is
        // -5, which would give "-12,-5". This way -1205 gives "-12,05" and 5 gives "0,05".
        val absolute = if (cents < 0) -cents else cents
        val units = "${absolute / 100},${(absolute % 100).toString().padStart(2, '0')}"
        return if (cents < 0) "-$units" else units
    }

    /**
     * Ein Wert in Zehntelprozent als deutsche Prozentzahl mit Dezimalkomma, etwa "19,0 %" oder
     * "19,6 %".
     */
    fun tenthsPercent(tenths: Long): String {
        val absolute = if (tenths < 0) -tenths else tenths
        // One decimal place from tenths: 196 gives "19,6 %", 190 gives "19,0 %". Negative values
        // use the minus sign U+2212 followed by a space, so -5 gives "− 0,5 %", unlike csvAmount's
        // plain hyphen.
        val text = "${absolute / 10},${absolute % 10} %"
        return if (tenths < 0) "\u2212 $text" else text
    }
}
