/*
 * Lists the nine record kinds a search index row can belong to.
 */
package de.jalletix.domain.search

/** Datensatz-Typen des Suchindex. */
enum class SearchEntityType {
    CUSTOMER,
    SUPPLIER,
    SALES_DOCUMENT,
    INCOMING_INVOICE,
    DOCUMENT,
    CATALOG_ITEM,
    BANK_TRANSACTION,
    JOURNAL_ENTRY,
    NOTE,
}
