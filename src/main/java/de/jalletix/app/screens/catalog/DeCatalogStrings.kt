/*
 * Supplies the German wording for the item catalog screens by implementing CatalogStringsSpec as a
 * singleton object. Callers read the labels for the list and its tabs and columns, the item
 * editor, the units dialog and the CSV import wizard from this one place. Most members are fixed
 * strings. The few functions place a number into a fixed phrase without choosing singular or
 * plural forms.
 */
package de.jalletix.app.screens.catalog

/**
 * As an object it holds no mutable state, so every screen shares the same instance and text.
 */
object DeCatalogStrings : CatalogStringsSpec {
    override val itemsTitle = "Artikel & Leistungen"

    override val itemsSubtitle =
        "Einheiten, Preise bis 4 Nachkommastellen und Erlöskonten je Position"

    override val newItem = "Neuer Artikel"

    /**
     * The count goes in unchanged. For example, itemCount(3) gives "3 Artikel", and itemCount(1)
     * reads correctly too, because "Artikel" is both singular and plural in German.
     */
    override fun itemCount(count: Int) = "$count Artikel"

    override val tabAll = "Alle"

    override val tabActive = "Aktiv"

    override val tabInactive = "Inaktiv"

    /**
     * The trailing ellipsis is the single character "…", not three dots.
     */
    override val filterPlaceholder = "Filtern…"

    override fun selectionCount(count: Int) = "$count ausgewählt"

    /**
     * This bulk-selection label has the same text as the per-row actionArchive.
     */
    override val archiveSelected = "Archivieren"

    override val csvImportWizardTitle = "CSV importieren"

    override val colSku = "Art.-Nr."

    override val colName = "Bezeichnung"

    override val colType = "Typ"

    override val colUnit = "Einheit"

    override val colNet = "Netto"

    override val colVat = "USt"

    override val colRevenueAccount = "Erlöskonto"

    override val colStatus = "Status"

    override val typeService = "Leistung"

    override val typeProduct = "Material"

    override val statusActive = "Aktiv"

    override val statusInactive = "Inaktiv"

    override val actionOpen = "Öffnen"

    override val actionDuplicate = "Duplizieren"

    override val actionArchive = "Archivieren"

    override val actionRestore = "Wiederherstellen"

    override val actionAdd = "Hinzufügen"

    override val unitsDialogTitle = "Einheiten"

    override val newUnitPlaceholder = "Neue Einheit…"

    /**
     * This text is the same as newItem and editorSubtitleNew.
     */
    override val editorNewTitle = "Neuer Artikel"

    override val editorEditTitle = "Artikel bearbeiten"

    override val editorSubtitleNew = "Neuer Artikel"

    override val editorCancel = "Abbrechen"

    override val editorSave = "Speichern"

    override val cardBasics = "Grunddaten"

    override val fieldSku = "Art.-Nr."

    override val fieldName = "Bezeichnung"

    override val fieldDescription = "Beschreibung"

    override val fieldItemType = "Typ"

    override val fieldUnit = "Einheit"

    override val cardPricing = "Preis"

    override val fieldNetPrice = "Nettopreis"

    override val fieldVatCode = "USt-Satz"

    override val grossPreviewLabel = "Brutto"

    override val cardAccounts = "Konten"

    override val fieldRevenueAccount = "Erlöskonto"

    override val fieldCostAccount = "Kostenkonto"

    override val fieldActive = "Aktiv"

    override val fieldNotes = "Notizen"

    override val overviewTitle = "Übersicht"

    override val overviewUsage = "Verwendung"

    /**
     * The count is a Long. "Position(en)" covers singular and plural at once, so
     * overviewUsageCount(1) gives "Verwendet in 1 Position(en)".
     */
    override fun overviewUsageCount(count: Long) = "Verwendet in $count Position(en)"

    /**
     * Nothing checks that step is at most total. For example, wizardStepOf(2, 5) gives "Schritt 2
     * von 5".
     */
    override fun wizardStepOf(step: Int, total: Int) = "Schritt $step von $total"

    override val wizardStepFile = "Datei"

    override val wizardStepFormat = "Format"

    override val wizardStepMapping = "Spalten zuordnen"

    override val wizardStepPreview = "Vorschau"

    override val wizardStepImport = "Import"

    override val wizardChooseFile = "CSV-Datei wählen…"

    override val wizardDelimiter = "Trennzeichen"

    override val wizardEncoding = "Zeichenkodierung"

    override val wizardMapColumns = "Ordnen Sie jede Spalte einem Feld zu"

    override val wizardTargetField = "Zielfeld"

    override val wizardPreview = "Vorschau"

    override val wizardSkipDuplicates = "Duplikate überspringen"

    override val wizardImportButton = "Importieren"

    override val wizardBack = "Zurück"

    override val wizardNext = "Weiter"

    /**
     * For example, wizardImportSummary(12) gives "12 Artikel importiert".
     */
    override fun wizardImportSummary(count: Int) = "$count Artikel importiert"
}
