/*
 * Lists all wording the DATEV export screens show: fixed texts as properties and count-dependent
 * texts as functions. The top-level datevStrings value binds this to the German set.
 */
package de.jalletix.app.screens.datevexport

interface DatevStringsSpec {
    val title: String
    val periodLabel: String
    val chartLabel: String
    val consultantLabel: String
    val clientLabel: String
    val optMasterData: String
    val optDocumentLinks: String
    val optDocumentFiles: String
    val formatLine: String
    val show: String
    val hide: String
    val cancel: String
    val create: String
    val creating: String
    val done: String
    val successTitle: String
    val revealMac: String
    val revealWin: String
    val loggedSuffix: String
    val noBookingsLine: String
    val missingDataTitle: String
    val missingDataText: String
    val entryFallback: String

    /**
     * Each of these four takes a number and returns the full phrase for it, so the implementation
     * decides how the number appears in the wording.
     */
    fun checked(count: Int): String
    fun withoutDocument(count: Int): String
    fun errorsLine(count: Int): String
    fun moreEntries(count: Int): String
}
