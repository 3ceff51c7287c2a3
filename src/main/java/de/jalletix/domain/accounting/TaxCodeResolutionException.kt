/*
 * Defines an exception type that carries only a message string.
 */
package de.jalletix.domain.accounting

/**
 * Handlers that catch IllegalStateException also catch this subtype.
 */
class TaxCodeResolutionException(message: String) : IllegalStateException(message)
