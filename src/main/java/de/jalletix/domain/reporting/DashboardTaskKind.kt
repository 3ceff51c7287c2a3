/*
 * Enumerates the kinds of to-do entries a DashboardTask can carry.
 */
package de.jalletix.domain.reporting

enum class DashboardTaskKind {
    OVERDUE_INVOICES,
    UNMATCHED_BANK,
    RECEIPTS_UNBOOKED,
    DRAFTS,
    RECURRING_DUE,
    SUPPLIER_UNPAID,
    EINVOICE_ERRORS
}
