package de.jalletix.domain.accounting

/**
 * Thrown when an account number is not valid.
 */
class InvalidAccountNumberException(message: String) : IllegalArgumentException(message)
