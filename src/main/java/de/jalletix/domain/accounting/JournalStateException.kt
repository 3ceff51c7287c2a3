package de.jalletix.domain.accounting

/** Fachfehler beim Umgang mit Buchungen. */
class JournalStateException(message: String) : IllegalStateException(message)
