/*
 * Message-only error the CAMT registry throws for unrecognised or unsupported messages.
 */
package de.jalletix.bankimport

class BankImportParseException(message: String) : Exception(message)
