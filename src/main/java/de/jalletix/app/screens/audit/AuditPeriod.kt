/*
 * Lists the period choices for the audit view, each carrying its German display label.
 */
package de.jalletix.app.screens.audit

/** Zeitraum-Auswahl der Protokollanzeige. */
enum class AuditPeriod(val label: String) {
    ALL("Gesamter Zeitraum"),
    TODAY("Heute"),
    WEEK("Letzte 7 Tage"),
    MONTH("Letzte 30 Tage"),
    YEAR("Dieses Jahr"),
}
