package de.jalletix.domain.accounting

/** Values of open_item.status. */
enum class OpenItemStatus { OPEN, PARTIALLY_PAID, PAID, OVERDUE, CANCELLED }
