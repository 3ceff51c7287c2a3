package de.jalletix.app.shell

/** Live counters shown as badges in the sidebar. */
data class SidebarBadges(
    val overdueInvoices: Int = 0,
    val dueDunning: Int = 0,
    val unbookedReceipts: Int = 0,
    val unmatchedBankTransactions: Int = 0,
)
