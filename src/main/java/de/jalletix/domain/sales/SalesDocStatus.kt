package de.jalletix.domain.sales

/** Lifecycle states of a sales document. */
enum class SalesDocStatus {
    /**
     * The correction use case checks only DRAFT and CANCELLED.
     */
    DRAFT, FINALIZED, SENT, PARTIALLY_PAID, PAID, OVERDUE, CANCELLED,
    CREDITED,
    ACCEPTED,
    REJECTED,
    EXPIRED,
}
