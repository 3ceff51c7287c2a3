package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange

/** Ausgaben-Auswertung mit Summen pro Kategorie, Lieferant, Konto und Monat. */
data class ExpenseReport(
    val range: DateRange,
    val byCategory: List<ReportRow>,
    val bySupplier: List<ReportRow>,
    val byAccount: List<ReportRow>,
    val byMonth: List<ReportRow>,
) {
    /** Summe über alle Kategorie-Zeilen im Zeitraum. */
    val totalCents: Long get() = byCategory.sumOf { it.cents }
}
