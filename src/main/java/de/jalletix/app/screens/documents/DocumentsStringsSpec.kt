package de.jalletix.app.screens.documents

/**
 * One implementation supplies every text of the documents screen, and DocumentsUiState reads its
 * defaults from DocumentsStrings.
 */
interface DocumentsStringsSpec {
    val title: String
    val subtitle: String
    val checkIntegrity: String
    val importAction: String
    /**
     * Two reveal labels exist; DocumentsUiState starts with the Mac one until something replaces
     * it.
     */
    val revealLabelMac: String
    val revealLabelWin: String
    val categoryAll: String
    val categoryInvoices: String
    val categoryEinvoices: String
    val categoryReceipts: String
    val categoryStatements: String
    val categoryOther: String
    val integrityOkTitle: String
    val integrityOkSub: String
    val integrityFailTitle: String
    val integrityFailSubSuffix: String
    val fileDialogTitle: String
    val loadMore: String
    val emptyTitle: String
    val emptySubtitle: String
    val filesCountSuffix: String
}
