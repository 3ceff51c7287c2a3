/*
 * Closed set of three invoice format constants; no other value exists.
 */
package de.jalletix.domain.contacts

enum class InvoiceFormat { ZUGFERD, XRECHNUNG, PDF }
