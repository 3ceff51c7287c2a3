/*
 * Collects fixed German label texts in one object as compile-time constants, so every caller reads
 * the same wording and a change here reaches all of them.
 */
package de.jalletix.ui.components

/**
 * Gemeinsame deutsche Barrierefreiheits-Bezeichnungen für Icon-Buttons.
 */
object RdIconLabels {
    const val Back = "Zurück"
    const val Close = "Schließen"
    const val Add = "Hinzufügen"
    const val Remove = "Entfernen"
    const val Delete = "Löschen"
    const val ToggleSidebar = "Seitenleiste ein- oder ausblenden"
    const val Notifications = "Benachrichtigungen"
    const val Search = "Suchen"
    const val Edit = "Bearbeiten"
    const val MoreActions = "Weitere Aktionen"

    const val Download = "Herunterladen"

    /**
     * These come as back-and-forward pairs; keep each pair's wording parallel when changing one.
     */
    const val PreviousYear = "Vorheriges Jahr"
    const val NextYear = "Nächstes Jahr"
    const val PreviousPage = "Vorherige Seite"
    const val NextPage = "Nächste Seite"
    const val ZoomOut = "Verkleinern"
    const val ZoomIn = "Vergrößern"
    const val RemoveLine = "Zeile entfernen"
    const val DeleteUnit = "Einheit löschen"
}
