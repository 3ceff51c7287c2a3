package de.jalletix.domain.accounting

/**
 * Thrown when a `journal_entry` row does not belong to the company the
 * caller expected.
 */
class CompanyMismatchException(entryId: String, expected: String) : IllegalStateException(
    "journal_entry $entryId does not belong to company $expected",
)
