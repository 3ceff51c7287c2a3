package de.jalletix.domain.accounting

/** Aging bucket by days past due. NOT_DUE = due date not yet reached. */
enum class AgingBucket {
    NOT_DUE,
    DAYS_1_30,
    DAYS_31_60,
    DAYS_61_90,
    /**
     * Open-ended bucket for everything more than 90 days overdue.
     */
    DAYS_90_PLUS,
}
