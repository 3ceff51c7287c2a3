package de.jalletix.domain.accounting

/** Sortierschlüssel der Buchungsliste. */
enum class JournalSortKey { DATE, DOCUMENT, TEXT, AMOUNT }
