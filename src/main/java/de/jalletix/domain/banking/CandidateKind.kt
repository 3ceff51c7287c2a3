/*
 * Lists six candidate kinds, splitting receivables and payables into open and paid variants.
 */
package de.jalletix.domain.banking

enum class CandidateKind {
    RECEIVABLE,
    PAYABLE,
    PAID_RECEIVABLE,
    PAID_PAYABLE,
    EXPENSE,
    RECEIPT,
}
