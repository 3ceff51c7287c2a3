package de.jalletix.domain.session

/**
 * Every count defaults to zero, the result when no company or driver is open.
 */
data class SidebarBadgeCounts(
    val overdueInvoices: Int = 0,
    /** Überfällige Belege, deren kürzeste Mahnfrist erreicht ist und zu denen noch kein Mahnungsentwurf existiert. */
    val proposedDunning: Int = 0,
    val unbookedReceipts: Int = 0,
    val unmatchedBankTransactions: Int = 0,
)
