package de.jalletix.domain.accounting

/**
 * Kind of source document a journal entry refers to.
 */
enum class DocumentReferenceType {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    SALES_DOCUMENT,
    INCOMING_INVOICE,
    EXPENSE,
    BANK_TRANSACTION,
}
