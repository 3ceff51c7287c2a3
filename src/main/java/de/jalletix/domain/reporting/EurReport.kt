package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange
import kotlinx.serialization.Serializable

/**
 * Die Anlage EÜR für einen Zeitraum: Einnahme- und Ausgaben-Zeilen sowie eine optionale Zeile
 * für nicht abzugsfähige Beträge ([nonDeductible]).
 *
 * - Berichts-Bausteine ([incomeCents]/[expenseCents]/[profitCents]) ergeben sich aus der Summe der
 *   Anlage-Zeilen.
 * - [monthCount] zählt die Monate des Zeitraums; [avgProfitPerMonthCents] und
 *   [marginTenthsPercent] werden ganzzahlig über `proportionalCents` berechnet.
 */
@Serializable
public data class EurReport(
    val range: DateRange,
    /** Betriebseinnahmen-Zeilen. */
    val income: List<ReportRow>,
    /** Betriebsausgaben-Zeilen. */
    val expenses: List<ReportRow>,
    /** Nicht abzugsfähige Beträge — null, wenn es keine gibt. */
    val nonDeductible: ReportRow?,
) {
    /** Einnahmen-Summe — Σ der Einnahme-Zeilen. */
    public val incomeCents: Long get() = income.sumOf { it.cents }
    /** Ausgaben-Summe — Σ der Ausgaben-Zeilen. */
    public val expenseCents: Long get() = expenses.sumOf { it.cents }
    /** Gewinn — Einnahmen minus Ausgaben. */
    public val profitCents: Long get() = incomeCents - expenseCents

    /** Anzahl der Monate im Zeitraum. */
    public val monthCount: Int get() = monthKeysIn(range).size

    /** Ø Gewinn pro Monat — ganzzahlig. */
    public val avgProfitPerMonthCents: Long get() = proportionalCents(profitCents, 1, monthCount.toLong())

    /** Marge in **Zehntel-Prozent** — null ohne positive Einnahmen. */
    public val marginTenthsPercent: Long? get() =
        if (incomeCents > 0) proportionalCents(profitCents, 1000, incomeCents) else null
}
