package de.jalletix.domain.sales

/** Sortierschlüssel für die Belegliste. */
enum class SalesListSortKey {
    /**
     * Keys above apply to all lists; the two below only to the cancellation list.
     */
    ISSUE_DATE, NUMBER, CUSTOMER, DUE_DATE, VALID_UNTIL, AMOUNT,
    /** Storno-Liste: Belegnummer des korrigierten Belegs. */
    CORRECTS_NUMBER,
    /** Storno-Liste: Restbetrag des korrigierten Belegs. */
    CORRECTS_OUTSTANDING,
}
