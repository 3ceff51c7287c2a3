/*
 * Supplies the German text for the Documents screen as one object implementing
 * DocumentsStringsSpec. It holds only constant labels and has no functions that depend on a count.
 */
package de.jalletix.app.screens.documents

/**
 * German copy for the Documents screen.
 */
internal object DeDocumentsStrings : DocumentsStringsSpec {
    override val title: String = "Dokumente"
    override val loadMore: String = "Weitere laden"
    override val subtitle: String = "Originale werden unverändert archiviert und per SHA-256 geprüft"
    override val checkIntegrity: String = "Integrität prüfen"
    override val importAction: String = "Importieren"
    /**
     * Two reveal labels are kept, one naming Finder and one naming Explorer.
     */
    override val revealLabelMac: String = "Im Finder zeigen"
    override val revealLabelWin: String = "Im Explorer anzeigen"
    /**
     * Holds only the noun, without any number in front of it.
     */
    override val filesCountSuffix: String = "Dateien"
    override val categoryAll: String = "Alle"
    override val categoryInvoices: String = "Rechnungen"
    override val categoryEinvoices: String = "E-Rechnungen"
    override val categoryReceipts: String = "Eingangsbelege"
    override val categoryStatements: String = "Kontoauszüge"
    override val categoryOther: String = "Sonstige"
    override val integrityOkTitle: String = "Integrität geprüft"
    override val integrityOkSub: String = "Alle Dateien stimmen mit ihrem gespeicherten Hash überein."
    override val integrityFailTitle: String = "Probleme gefunden"
    /**
     * Like `filesCountSuffix`, this holds only the text that follows a count, not the count
     * itself.
     */
    override val integrityFailSubSuffix: String = "Datei(en) weichen vom gespeicherten Hash ab oder fehlen."
    override val fileDialogTitle: String = "Dokument importieren"
    override val emptyTitle: String = "Keine Dokumente"
    override val emptySubtitle: String = "Importieren Sie ein Dokument, um es hier zu sehen."
}
