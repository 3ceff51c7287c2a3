/*
 * An IllegalArgumentException subtype, so handlers that catch IllegalArgumentException also catch
 * settlement errors.
 */
package de.jalletix.domain.accounting

class SettlementException(message: String) : IllegalArgumentException(message)
