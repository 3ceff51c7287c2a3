/*
 * Lists the selectable invoice layouts. Each constant pairs a short display name with a one-line
 * description of its look, and values() returns them in the order declared.
 */
package de.jalletix.pdf

/** Die Vorlagen, aus denen man wählen kann. */
enum class PdfTemplate(val displayName: String, val description: String) {
    /**
     * Renaming or reordering constants changes their name() or ordinal(), so any stored selection
     * that depends on these would change too.
     */
    MODERN("Modern", "Klare Grotesk-Schrift, Akzentfarbe, getönter Tabellenkopf"),
    KLASSISCH("Klassisch", "Serifenschrift, schwarz-weiß, doppelte Linie unter der Summe"),
    MINIMAL("Minimal", "Viel Weißraum, feine Linien, keine Farbe"),
    BUSINESS("Business", "Marineblau, kräftiger Tabellenkopf, Logo rechts"),
    HANDWERK("Handwerk", "Farbiges Kopfband, gut lesbare Zeilen, Summenbox"),
    KANZLEI("Kanzlei", "Zentrierter Briefkopf, Serifenschrift, zurückhaltend"),
    KREATIV("Kreativ", "Großer Titel, farbige Randleiste, viel Luft"),
    KOMPAKT("Kompakt", "Kleine Schrift, Tabellengitter - für viele Positionen"),
    TECHNIK("Technik", "DIN-artige Schrift, Raster, Info-Kasten"),
    ELEGANT("Elegant", "Serifen-Überschriften, warme Akzentfarbe, gesperrter Titel"),
}
