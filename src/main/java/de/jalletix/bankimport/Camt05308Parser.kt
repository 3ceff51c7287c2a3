/*
 * Binds CAMT.053 schema 001.08 to DIALECT_NEW: names under Pty, status in Cd.
 */
package de.jalletix.bankimport

import de.jalletix.model.bank.BankFileFormat

class Camt05308Parser : DialectCamtParser(BankFileFormat.CAMT_053, "001.08", DIALECT_NEW)
