/*
 * German wording for the dashboard, supplied through DashboardStringsSpec. Most members are fixed
 * labels. The functions insert the caller's already formatted values into set phrases, and a few
 * pick different wording based on an enum value, a null argument or a count.
 */
package de.jalletix.app.screens.dashboard

import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.reporting.DashboardTaskKind

/** German dashboard wording. */
internal object DeDashboardStrings : DashboardStringsSpec {
    override val greetingMorning = "Guten Morgen"
    override val greetingDay = "Guten Tag"
    override val greetingEvening = "Guten Abend"
    override val importStatement = "Kontoauszug importieren"
    override val newInvoice = "Neue Rechnung"
    /**
     * The month text is inserted exactly as given, so "März" yields "Umsatz März".
     */
    override fun revenueKpi(month: String) = "Umsatz $month"
    override val receivablesKpi = "Offene Forderungen"
    override fun expensesKpi(month: String) = "Ausgaben $month"
    override fun resultKpi(year: Int) = "Ergebnis $year"
    override val eur = "EÜR"
    override fun versusMonth(month: String) = "ggü. $month"
    override val overdueNote = "davon überfällig"
    /**
     * There are seven weekday names, starting with Montag at index 0 and ending with Sonntag at
     * index 6.
     */
    override val weekdays = listOf(
        "Montag",
        "Dienstag",
        "Mittwoch",
        "Donnerstag",
        "Freitag",
        "Samstag",
        "Sonntag",
    )
    /**
     * There are twelve month names, with Januar at index 0 and Dezember at index 11.
     */
    override val months = listOf(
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

    /**
     * The two values are joined by an en dash with a space on each side.
     */
    override fun yearRangeNote(from: String, to: String) = "$from – $to"
    /**
     * Only YEAR granularity shows a span of years. For example, firstYear 2021 and year 2024 give
     * "Umsatz & Ausgaben 2021–2024". Every other granularity shows just the year, and firstYear is
     * then ignored.
     */
    override fun chartTitle(granularity: ChartGranularity, year: Int, firstYear: Int) =
        if (granularity == ChartGranularity.YEAR) {
            "Umsatz & Ausgaben $firstYear–$year"
        } else {
            "Umsatz & Ausgaben $year"
        }

    override val revenueLegend = "Umsatz netto"
    override val expensesLegend = "Ausgaben netto"
    override val granularityMonth = "Monat"
    override val granularityQuarter = "Quartal"
    override val granularityYear = "Jahr"
    override val tooltipRevenue = "Umsatz"
    override val tooltipExpenses = "Ausgaben"
    override val tasksTitle = "Zu erledigen"
    override val tasksAllDone = "Alles erledigt"
    override fun tasksOpen(count: Long) = "$count offen"
    /**
     * This when expression has no else branch, so adding a new DashboardTaskKind stops compilation
     * until the new kind gets a label here.
     */
    override fun taskLabel(kind: DashboardTaskKind) = when (kind) {
        DashboardTaskKind.OVERDUE_INVOICES -> "Überfällige Rechnungen"
        DashboardTaskKind.UNMATCHED_BANK -> "Bankumsätze zuordnen"
        DashboardTaskKind.RECEIPTS_UNBOOKED -> "Belege ohne Buchung"
        DashboardTaskKind.DRAFTS -> "Entwürfe"
        DashboardTaskKind.RECURRING_DUE -> "Serienrechnung fällig"
        DashboardTaskKind.SUPPLIER_UNPAID -> "Eingangsrechnungen offen"
        DashboardTaskKind.EINVOICE_ERRORS -> "E-Rechnung mit Fehler"
    }

    /**
     * Each kind reads only the arguments it needs. DRAFTS, RECURRING_DUE and EINVOICE_ERRORS show
     * subject if it is not null, and a default phrase otherwise. UNMATCHED_BANK uses date only.
     * RECEIPTS_UNBOOKED uses extra only: extra 3 gives "3 mit niedriger OCR-Konfidenz", while zero
     * or a negative value falls back to "Belege verbuchen".
     */
    override fun taskSub(kind: DashboardTaskKind, subject: String?, extra: Long, date: String?) = when (kind) {
        DashboardTaskKind.OVERDUE_INVOICES -> "Mahnung vorbereiten"
        DashboardTaskKind.UNMATCHED_BANK -> if (date != null) "Import vom $date" else "Bankumsätze prüfen"
        DashboardTaskKind.RECEIPTS_UNBOOKED ->
            if (extra > 0) "$extra mit niedriger OCR-Konfidenz" else "Belege verbuchen"
        DashboardTaskKind.DRAFTS -> subject ?: "Entwürfe fertigstellen"
        DashboardTaskKind.RECURRING_DUE -> subject ?: "Rechnung erstellen"
        DashboardTaskKind.SUPPLIER_UNPAID -> "Zahlung vorbereiten"
        DashboardTaskKind.EINVOICE_ERRORS -> subject ?: "Pflichtangaben prüfen"
    }

    override fun vatTitle(period: String) = "Umsatzsteuer $period"
    override val vatPrepared = "vorbereitet"
    override val vatExported = "exportiert"
    override val vatOutput = "Umsatzsteuer"
    override val vatInput = "Vorsteuer"
    override val vatPayable = "Zahllast"
    override val vatRefund = "Erstattung"
    override fun vatDue(date: String) = "fällig $date"
    override val vatPrepare = "UStVA vorbereiten"
    override val vatNotRequired =
        "Als Kleinunternehmer geben Sie keine Umsatzsteuer-Voranmeldung ab."
    override val agingTitle = "Forderungsalter"
    override fun agingOpen(amount: String) = "$amount offen"
    /**
     * Each bucket maps to one label, and the day ranges use an en dash.
     */
    override fun agingBucket(bucket: AgingBucket) = when (bucket) {
        AgingBucket.NOT_DUE -> "Nicht fällig"
        AgingBucket.DAYS_1_30 -> "1–30 Tage"
        AgingBucket.DAYS_31_60 -> "31–60 Tage"
        AgingBucket.DAYS_61_90 -> "61–90 Tage"
        AgingBucket.DAYS_90_PLUS -> "über 90 Tage"
    }

    override val bankTitle = "Bankkonten"
    override val bankNone = "Noch kein Bankkonto angelegt"
    override val bankTotal = "Gesamtbestand"
    override val bankLastImport = "Letzter Import"
    override val bankNoImport = "noch keiner"
    override val bankUnmatched = "Nicht zugeordnet"
    /**
     * Only a count of exactly 1 takes the singular form. Every other count, including 0, takes the
     * plural, so 0 gives "0 Umsätze".
     */
    override fun bankUnmatchedCount(count: Long) = if (count == 1L) "1 Umsatz" else "$count Umsätze"
    override val loadError = "Das Dashboard konnte nicht geladen werden."
}
