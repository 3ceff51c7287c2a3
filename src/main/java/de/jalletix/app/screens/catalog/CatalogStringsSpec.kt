/*
 * Declares every piece of text the catalog screens need: the item list, the units dialog, the item
 * editor and the CSV import wizard. Plain labels are properties, and text that depends on a number
 * is a function taking that number. Any implementation, such as the one bound in CatalogStrings,
 * must supply all of them.
 */
package de.jalletix.app.screens.catalog

interface CatalogStringsSpec {
    // List
    val csvImportWizardTitle: String
    val itemsTitle: String
    val itemsSubtitle: String
    val newItem: String
    val tabAll: String
    val tabActive: String
    val tabInactive: String
    val filterPlaceholder: String
    val archiveSelected: String
    val colSku: String
    val colName: String
    val colType: String
    val colUnit: String
    val colNet: String
    val colVat: String
    val colRevenueAccount: String
    val colStatus: String
    val typeService: String
    val typeProduct: String
    val statusActive: String
    val statusInactive: String
    val actionOpen: String
    val actionDuplicate: String
    val actionArchive: String
    val actionRestore: String
    val actionAdd: String

    /**
     * Formats the number of selected rows for the list, so the wording can change with the count.
     */
    fun selectionCount(count: Int): String
    fun itemCount(count: Int): String

    // Units dialog
    val unitsDialogTitle: String
    val newUnitPlaceholder: String

    // Editor
    val editorNewTitle: String
    val editorEditTitle: String
    val editorSubtitleNew: String
    val editorCancel: String
    val editorSave: String
    val cardBasics: String
    val fieldSku: String
    val fieldName: String
    val fieldDescription: String
    val fieldItemType: String
    val fieldUnit: String
    val cardPricing: String
    val fieldNetPrice: String
    val fieldVatCode: String
    val grossPreviewLabel: String
    val cardAccounts: String
    val fieldRevenueAccount: String
    val fieldCostAccount: String
    val fieldActive: String
    val fieldNotes: String
    val overviewTitle: String
    val overviewUsage: String
    /**
     * Takes a Long count, unlike the Int counts used by the list functions.
     */
    fun overviewUsageCount(count: Long): String

    // CSV Import Wizard
    val wizardStepFile: String
    val wizardStepFormat: String
    val wizardStepMapping: String
    val wizardStepPreview: String
    val wizardStepImport: String
    val wizardChooseFile: String
    val wizardDelimiter: String
    val wizardEncoding: String
    val wizardMapColumns: String
    val wizardTargetField: String
    val wizardPreview: String
    val wizardSkipDuplicates: String
    val wizardImportButton: String
    val wizardBack: String
    val wizardNext: String
    /**
     * Receives both the step and the total, so the implementation decides how to present a step
     * number within the total.
     */
    fun wizardStepOf(step: Int, total: Int): String
    /**
     * Formats a number of imported items, the kind of value the view model stores in importedCount
     * after a successful commit.
     */
    fun wizardImportSummary(count: Int): String
}
