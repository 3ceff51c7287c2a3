/*
 * Kinds of records a document can be linked to; stored by name.
 */
package de.jalletix.domain.documents

enum class DocumentEntityType {
    CUSTOMER,
    SUPPLIER,
    SALES_DOCUMENT,
    INCOMING_INVOICE,
    EXPENSE,
    BANK_TRANSACTION,
    JOURNAL_ENTRY,
    BANK_IMPORT,
}
