/*
 * Lists the selectable reporting periods, each with a German display label.
 */
package de.jalletix.domain.reporting

/** Zeitraum der Auswertung. */
enum class AnalysisPeriod(val label: String) {
    THIS_YEAR("Dieses Jahr"),
    LAST_12_MONTHS("Letzte 12 Monate"),
    LAST_YEAR("Vorjahr")
}
